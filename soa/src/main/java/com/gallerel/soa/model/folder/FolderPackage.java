/*
 * Names the EPackage "folder" with getters for the folder, folder content, categorizable and
 * category classes. The shared instance is SOAModel.FOLDER.
 */
package com.gallerel.soa.model.folder;

import com.gallerel.soa.model.impl.SOAModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The EPackage "folder": folders and categories.
 */
public interface FolderPackage extends EPackage {

    String eNAME = "folder";

    String eNS_URI = "http://www.gallerel.com/soa/folder";

    FolderPackage eINSTANCE = SOAModel.FOLDER;

    EClass getIFolder();

    EClass getIFolderContent();

    EClass getICategorizable();

    EClass getICategory();
}
