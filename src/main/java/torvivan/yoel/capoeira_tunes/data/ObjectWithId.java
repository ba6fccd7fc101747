/*
 * Gives each object an optional numeric id, with -1 meaning unset, and records each assigned id in
 * a registry kept per runtime class so the object can later be fetched by class and id. setId
 * assigns the id through that registry, which rejects reassignment, -1 and duplicates.
 */
package torvivan.yoel.capoeira_tunes.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class ObjectWithId {
	private long mId = -1;
	
	private static class ObjectsFactory {
		private Map<Long, ObjectWithId> mObjects = new HashMap<Long, ObjectWithId>();
		private Semaphore mLock = new Semaphore(1);
		
		public ObjectWithId get(long id, boolean wait) {
			return id == -1 ? null : mObjects.get(id);
		}
		
		public void set(long id, ObjectWithId obj) {
			if (obj.mId != -1) {
				throw new IllegalStateException("object's id has already been set");
			} else if (id == -1) {
				throw new IllegalArgumentException("id can't be set to -1");
			} else if (mObjects.get(id) != null) {
				throw new IllegalStateException("an object with the given id already exists");
			} else {
				obj.mId = id;
				mObjects.put(id, obj);
				mLock.release();
			}
		}
		
		/**
		 * Removal drops the registry entry but leaves the object's mId unchanged.
		 */
		public void remove(ObjectWithId obj) {
			mObjects.remove(obj.mId);
		}
	}
	
	private static Map<Class<? extends ObjectWithId>, ObjectsFactory> factories = new HashMap<Class<? extends ObjectWithId>, ObjectsFactory>();
	
	/**
	 * Registries are created lazily on first lookup, one per class key. setId passes getClass(),
	 * so a subclass's objects live in that subclass's registry.
	 */
	private static ObjectsFactory getFactory(Class<? extends ObjectWithId> c) {
		ObjectsFactory factory = factories.get(c);
		if (factory == null) {
			factory = new ObjectsFactory();
			factories.put(c, factory);
		}
		return factory;
	}
	
	public static ObjectWithId get(Class<? extends ObjectWithId> c, long id) {
		return getFactory(c).get(id, true);
	}
	
	public static void remove(Class<? extends ObjectWithId> c, ObjectWithId obj) {
		getFactory(c).remove(obj);
	}
	
	public long getId() { return mId; }
	public void setId(long id) {
		getFactory(getClass()).set(id, this);
	}
}
