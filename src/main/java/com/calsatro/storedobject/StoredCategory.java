/*
 * Keeps one category of stored objects in a directory named after the category under the base
 * directory, with each object in its own "<id>.obj" file and a "refs.meta" XML file mapping Short
 * ids to StoredObjectRef entries. The constructor checks the directory and loads refs.meta,
 * registering every stored id with an IDManager and linking each ref back to the manager. Adding,
 * looking up and deleting refs all lock on the metadata map, and every change to the map is
 * followed by rewriting refs.meta. Object files are read and written as XML, encrypted with the
 * manager's key when the ref is marked encrypted.
 */
package com.calsatro.storedobject;

import com.calsatro.d20.common.util.XML;
import com.calsatro.res.server.IDManager;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

final class StoredCategory
{
  private static final Logger lg=Logger.getLogger(StoredCategory.class);


  private static final String META_DATA_FILENAME="refs.meta";
  private final File _catDir;

  private File _metaFile;
  StoredObjectManager _manager;
  private final String _category;
  private HashMap _metaDataMap;
  private IDManager _idManager;

  StoredCategory(StoredObjectManager manager, File baseDir, String category)throws IOException, XMLException
  {
    _manager=manager;
    _category=category;
    _catDir=new File(baseDir,category);
    FileLibrary.validateDirectory(_catDir);
    loadMetaData();
  }

  private void loadMetaData()throws IOException, XMLException
  {
    // A new IDManager is built on each load, and every id found in refs.meta is then passed to
    // assignID so that later calls to getNextIDToAssign in addRef work from the ids already on
    // disk.
    _idManager=new IDManager((short)0, (short)-32768, (short)32766);
    _metaFile=new File(_catDir,META_DATA_FILENAME);
    // With no refs.meta the category starts empty, and the file is first written by
    // persistMetaData on the first add or delete.
    if(_metaFile.isFile())
    {
      // The file must hold a map from Short keys to StoredObjectRef values; any other content
      // fails at the casts below with a ClassCastException.
      _metaDataMap=(HashMap)XML.fromXML(_metaFile);
      Iterator iter=_metaDataMap.entrySet().iterator();
      while(iter.hasNext())
      {
        Map.Entry entry=(Map.Entry)iter.next();
        Short idKey=(Short)entry.getKey();
        StoredObjectRef ref=(StoredObjectRef)entry.getValue();
        _idManager.assignID(idKey);
        ref.linkToManager(_manager);
      }
    }
    else
      _metaDataMap=new HashMap();
  }

  private void persistMetaData()throws IOException, XMLException
  {
    XML.toXML(_metaDataMap, _metaFile, true);
  }

  /**
   * The id is drawn before the lock is taken, and the ref is linked with its category and id
   * before it is stored, so refs.meta is written with the full link.
   */
  protected final short addRef(StoredObjectRef ref)throws IOException,XMLException
  {
    Short nextIDKey=_idManager.getNextIDToAssign();
    short id=nextIDKey.shortValue();
    ref.linkToManager(_manager,_category,id);
    synchronized(_metaDataMap)
    {
      _metaDataMap.put(nextIDKey,ref);
      persistMetaData();
    }
    return id;
  }

  /**
   * Returns a sorted copy taken under the lock, so callers can iterate without holding it; sorting
   * uses the refs' natural order.
   */
  protected final ArrayList getAllRefs()
  {
    ArrayList list;
    synchronized(_metaDataMap)
    {
      list=new ArrayList(_metaDataMap.size());
      list.addAll(_metaDataMap.values());
      Collections.sort(list);
    }
    return list;
  }

  protected final StoredObjectRef getRefByID(short id)throws UnknownReferenceException
  {
    StoredObjectRef ref=null;
    synchronized(_metaDataMap)
    {
      // Map keys are Short, so the primitive id is boxed before the lookup.
      ref=(StoredObjectRef)_metaDataMap.get(new Short(id));
    }
    if(ref==null)
      throw new UnknownReferenceException("Unknown ID("+id+") for category: "+_category);
    return ref;
  }

  /**
   * For example, id 7 gives "7.obj" and id -3 gives "-3.obj" inside the category directory.
   */
  private File buildFile(short id)
  {
    return new File(_catDir,String.valueOf(id)+".obj");
  }

  protected final Serializable loadObjectByID(StoredObjectRef ref)throws IOException, XMLException
  {
    short id=ref.accessID();
    File idFile=buildFile(id);
    if(!idFile.isFile())
      throw new FileNotFoundException("File not found. Unable to load Stored Object File "+idFile.getAbsolutePath()+" for category: "+_category);
    if(ref.isEncrypted())
    {
      byte[] data=CryptUtil.decrypt(idFile, _manager.getCryptKey());
      try
      {
        return (Serializable)XML.fromXML(data);
      }
      catch(IOException ioe)
      {
        // Any IOException while parsing the decrypted bytes is replaced by this message, and the
        // original cause is not kept.
        throw new IOException("Unable to decrypt. Please verify you are authorized for this object.");
      }
    }
    else
    {
      Object retv=XML.fromXML(idFile);
      return (Serializable)retv;
    }
  }

  /**
   * Writes only the object file unless commitRef is true; the map holds the same ref instances, so
   * persisting it saves any changes made to the ref.
   */
  protected final void commitObjectForID(StoredObjectRef ref, Serializable object, boolean commitRef)throws IOException,XMLException
  {
    short id=ref.accessID();
    File idFile=buildFile(id);
    if(ref.isEncrypted())
    {
      byte[] data=XML.toXML(object,true);
      CryptUtil.encrypt(data,idFile,_manager.getCryptKey());
    }
    else
     try{
         XML.toXML(object,idFile,true);
     }catch(Exception e){
         lg.debug("Failed here with: "+e.getMessage());
         throw e;
     }

    if(commitRef)
    {
      synchronized(_metaDataMap)
      {
        persistMetaData();
      }
    }
  }

  /**
   * The object file is deleted first, so if deleteOrThrow fails the map, the id and refs.meta stay
   * as they were; on success the id is released through unassignID.
   */
  protected final void deleteAndRemoveByID(short id)throws IOException,XMLException
  {
    File idFile=buildFile(id);
    FileLibrary.deleteOrThrow(idFile);
    Short idKey=new Short(id);
    synchronized(_metaDataMap)
    {
      _metaDataMap.remove(idKey);
      _idManager.unassignID(idKey);
      persistMetaData();
    }
  }

  /**
   * All files are deleted before the map is touched, so a failure partway leaves earlier files
   * gone while every map entry remains; on success refs.meta is written once for the whole batch.
   */
  protected final void batchDeleteAndRemoveByIDs(ArrayList shortIDs)throws IOException,XMLException
  {
    int num=shortIDs.size();
    for(int i=0;i<num;i++)
    {
      File idFile=buildFile(((Short)shortIDs.get(i)).shortValue());
      FileLibrary.deleteOrThrow(idFile);
    }
    synchronized(_metaDataMap)
    {
      for(int i=0;i<num;i++)
      {
        Short idKey=(Short)shortIDs.get(i);
        _metaDataMap.remove(idKey);
        _idManager.unassignID(idKey);
      }
      persistMetaData();
    }
  }
}
