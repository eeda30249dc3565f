/*
 * Spring bean that takes the OSGi bundle context and, once its properties are set, walks every
 * EClass in the SOA model registry, printing one line per class to standard output.
 */
package com.gallerel.repository.rest.rt.osgi;

import com.gallerel.soa.repository.model.util.ModelHelper;

import org.eclipse.emf.ecore.EClass;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.osgi.context.BundleContextAware;

public class ModelCollectionServiceFactory implements InitializingBean, BundleContextAware {
    
    private BundleContext bundleContext;

    public ModelCollectionServiceFactory() {
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.osgi.context.BundleContextAware#setBundleContext(org.osgi.framework.BundleContext)
     */
    public void setBundleContext(BundleContext bc) {
        bundleContext = bc;
        System.out.println("Setting bundlecontext: " + bc);
    }
    
    /**
     * Spring calls this after injection; the loop reports each registered EClass by name.
     */
    public void afterPropertiesSet() throws Exception {
        for (EClass e : ModelHelper.getSOAModelRegistry().getAllEClasses()) {
            System.out.println("Registering service for EClass " + e.getName());
        }
    }
    
}
