/*
 * Observes repository data-change events and turns them into email notifications. For each event,
 * calculateRecipients evaluates every definition of the scheme, which is always the default one,
 * loaded lazily and extended with an owner-change definition. A triggered definition adds the
 * object's subscribers and its custom recipients; if any definition triggered, the object's owner
 * is added too unless the owner made the change. dataChanged passes non-empty targets to the email
 * dispatcher. Objects are looked up in the repository by guid and users by userid; lookup errors
 * are logged and treated as "not found".
 */
package com.gallerel.repository.notification;

import com.gallerel.repository.event.DataChangeEventObserver;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.expression.Operand;
import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.collaboration.ICollaboration;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.DataChangeFieldDelta;
import com.gallerel.soa.model.notification.CustomRecipient;
import com.gallerel.soa.model.notification.NotificationDefinition;
import com.gallerel.soa.model.notification.NotificationFactory;
import com.gallerel.soa.model.notification.NotificationScheme;
import com.gallerel.soa.model.notification.impl.CustomRecipientImpl;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.SOARepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public final class NotificationEngine implements DataChangeEventObserver {
	private static final Logger LOG = Logger.getLogger(NotificationEngine.class.getName());
    
	private static final String DEFAULT_SCHEME_FILE = "/default.notification_scheme";
	
    /**
     * Null until getDefaultScheme first runs, then cached for the life of the engine.
     */
    private NotificationScheme defaultScheme;
    private final INotificationDispatcher emailDispatcher;
	private final SOARepository repository;

    public NotificationEngine(SOARepository repo) {    	
    	this.repository = repo;
    	this.emailDispatcher = new EmailDispatcher(repository);
	}
    
    /**
     * Must run before events arrive, since the dispatcher builds its mail session and sender
     * settings here.
     */
    public void start(Map<String, String> properties) {
    	emailDispatcher.start(properties);
	}    

    public void stop() {
    	emailDispatcher.stop();
    }
    
    public void dataChanged(DataChangeEvent event) {
    	NotificationTargets targets = calculateRecipients(event);
        if (!targets.isEmpty()) {
            // getScheme returns the same cached instance that calculateRecipients used.
            emailDispatcher.sendNotification(getScheme(event), event, targets);
        }
    }
    
    NotificationTargets calculateRecipients(DataChangeEvent event) {
        // We keep track of which users are subscribed and which email addresses we
        // need to notify.
    	NotificationTargets targets = new NotificationTargets();
    	
    	// Subscribers are fetched before any definition is evaluated, even when none of them
    	// triggers.
    	List<User> subscribers = getSubscribers(repository, event);
        
        // If the notifications include change either to the subscribers or
        // owner we need to add those as recipients. We only need to do this if
        // a notification definition is triggered, i.e., one of the definitions
        // requires this.
        boolean interestingChangeMade = false;
        
        // The definitions list is copied to an array before evaluation, so evaluation runs over a
        // fixed snapshot of it.
        NotificationDefinition[] defs = getScheme(event).getNotificationDefinitions().toArray(new NotificationDefinition[0]);
        for (NotificationDefinition def : defs) {
			if (def.evaluate(event)) {
				LOG.log(Level.FINE, "NotificationDefinition {0} triggered", def.getRule());
				interestingChangeMade = true;
				
				if (def.getRecipients().isNotifySubscribers()) {
					targets.mergeUsers(subscribers);
				}

				// Custom recipients.
				CustomRecipient[] customRecipients = def.getRecipients()
						.getCustomRecipients().toArray(
								new CustomRecipient[0]);
				for (CustomRecipient customRecipient : customRecipients) {
					targets.mergeUsers(customRecipient.getUsers(event));
				}
			}
        }
        
        // The owner is considered only when at least one definition fired; getOwner runs a second
        // repository query for the same object.
        if (interestingChangeMade) {
			// Notify the owner as well, unless the owner made the change.
        	User owner = getOwner(repository, event);
			// A missing owner is skipped, and so is an owner whose userid equals the event's user
			// id.
			if (owner != null && !owner.getUserid().equals(event.getUserId())) {
				targets.mergeUsers(Collections.singletonList(owner));
			}
        }
        return targets;
    }

    /**
     * Loads the XMI resource from the classpath on first use, takes its first root object as the
     * scheme, and appends the owner definition. An IOException is logged and rethrown unchecked,
     * leaving defaultScheme null so the next call tries again.
     */
    NotificationScheme getDefaultScheme() {
		if (defaultScheme == null) {
			Resource res = new XMIResourceImpl();
			try {
				InputStream is = getClass().getResourceAsStream(DEFAULT_SCHEME_FILE);
				try {
					res.load(is, Collections.emptyMap());
				} finally {
					is.close();
				}
				defaultScheme = (NotificationScheme) res.getContents().get(0);
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, "Failed to load " + DEFAULT_SCHEME_FILE, ex);
				throw new RuntimeException(ex);
			}
			// Runs only on the load path, so the owner definition is appended once per engine.
			defaultScheme.getNotificationDefinitions().add(
					createOwnerManagingDefinition());		
		}
		return defaultScheme;
	}

    /**
     * The event is not consulted: every event uses the default scheme.
     */
    private NotificationScheme getScheme(DataChangeEvent event) {
		return getDefaultScheme();
	}
    
    /**
     * Builds a definition whose rule fires on MODIFY events that changed the 'owner' field; its
     * only recipient source is the previous and new owner.
     */
    private NotificationDefinition createOwnerManagingDefinition() {
        NotificationDefinition def = NotificationFactory.eINSTANCE.createNotificationDefinition();
        def.setName("Owner");
        def.setRule("changeKind = DataChangeKind::MODIFY and updatedFields->exists(d: DataChangeFieldDelta | d.fieldDesc.name = 'owner')");
        def.setRecipients(NotificationFactory.eINSTANCE.createNotificationRecipients());
        // Anonymous recipient computed per event; it uses the enclosing engine's repository to
        // resolve user ids.
        CustomRecipientImpl ownerRecipient = new CustomRecipientImpl() {
            public EList<User> getUsers(DataChangeEvent event) {
                EList<User> users = new BasicEList<User>();
        		for (DataChangeFieldDelta delta : event.getUpdatedFields()) {
					// The owner delta's old and new values are cast to String user ids.
					if (CollaborationPackage.Literals.ICOLLABORATION__OWNER.equals(delta.getFieldDesc())) {
						String oldUserId = (String) delta.getOldValue();
				        String newUserId = (String) delta.getNewValue();
	        			
				        // Example: old owner "u1", new owner "u2", change made by "u1": only u2 is
				        // added. Empty ids, ids that resolve to no user, and the user who made the
				        // change are all skipped.
				        if (oldUserId != null && !"".equals(oldUserId) && !oldUserId.equals(event.getUserId())) {
				        	User oldUser = getUser(repository, oldUserId);
				        	if (oldUser != null) {
				        		users.add(oldUser);        		
				        	}
				        }
				        if (newUserId != null && !"".equals(newUserId) && !newUserId.equals(event.getUserId())) {				
				        	User newUser = getUser(repository, newUserId);
				        	if (newUser != null) {
				        		users.add(newUser);
				        	}
				        }
					}
        		}
                return users;
            }
        };
        def.getRecipients().getCustomRecipients().add(ownerRecipient);
        return def;
    }
    

	/**
	 * Returns the name of the event's target type, which is used as the type label in email
	 * subjects.
	 */
	static String getChangeObjectTypeName(SOARepository repository, DataChangeEvent event) {
    	return event.getTargetType().getName();
	}
    
    
    /**
     * Queries the event's target type for the object whose guid equals the event's target guid
     * inside a read session. success is set only after the query, so endRead learns whether it
     * failed. The result is null when nothing matches or an exception occurred.
     */
    private static EObject getObjectFromRepository(SOARepository repository, DataChangeEvent event) {
    	EObject ret = null;
    	boolean success = false;
    	repository.startRead(null);
    	try {
            final Operand guidOper = new Operand(RepositoryPackage.Literals.IPERSISTABLE_OBJECT__GUID.getName());
            final Operand valueOper = new Operand(event.getTargetGuid());
            final Expression expr = new Equals(new Object[] {guidOper, valueOper});
            
            Collection<EObject> objects = repository.getResourceSet().executeQuery(event.getTargetType(), expr, true);
            if (!objects.isEmpty()) {
                ret = objects.iterator().next();
            }
            success = true;
    	}
    	catch(Exception ex) {
    		LOG.log(Level.SEVERE, "Error occured retrieving object <" + event.getTargetGuid() + ">", ex);
    	}
    	finally {
        	repository.endRead(success);
    	}
        return ret;
    }
    
    /**
     * Returns the first User whose userid matches, or null when none matches or the query throws.
     */
    private static User getUser(SOARepository repository, String userId) {
        try {
        	final Operand idOper = new Operand(SecurityPackage.Literals.USER__USERID.getName());
        	final Operand valueOper = new Operand(userId);
        	final Expression expr = new Equals(new Object[] {idOper, valueOper});
        	final EClass eClass = SecurityPackage.Literals.USER;
        	
        	Collection<EObject> objects = repository.getResourceSet().executeQuery(eClass, expr, true);
        	if (objects.isEmpty()) {
        		return null;
        	}
        	return (User) objects.iterator().next();
    	}
    	catch(Exception ex) {
    		LOG.log(Level.SEVERE, "Error occured retrieving user <" + userId + ">", ex);
    		return null;
    	}
    }
    
	/**
	 * An object that is not found or is not an ICollaboration has no subscribers, so an empty list
	 * is returned.
	 */
	private static List<User> getSubscribers(SOARepository repository, DataChangeEvent event) {
        EObject changed = NotificationEngine.getObjectFromRepository(repository, event);
        if (changed instanceof ICollaboration) {
            return ((ICollaboration) changed).getSubscribers();
        }
        return Collections.emptyList();
	}

	/**
	 * As with subscribers, a missing object or one that is not an ICollaboration gives a null
	 * owner, which calculateRecipients skips.
	 */
	private static User getOwner(SOARepository repository, DataChangeEvent event) {
        EObject changed = NotificationEngine.getObjectFromRepository(repository, event);
        if (changed instanceof ICollaboration) {
            return ((ICollaboration) changed).getOwner();
        }
        return null;
	}
}
