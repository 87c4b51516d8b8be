package com.jalvalia.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IClientObject;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.impl.ClientObject;
import com.jalvalia.android.api.impl.ClientObjectType;
import com.jalvalia.android.impl.FieldMetadata;

import com.google.common.collect.Sets;

import java.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * The Class BaseModel.
 */
public abstract class BaseModel implements Parcelable {

	/**
	 * Null until set by the IClientObject constructor, save, update or unparcelling. delete
	 * dereferences it without a check.
	 */
	private IClientObject clientObject;

	/** The field name to match the CO member. */
	private String keyFieldName;

	/** The Constant CREATOR. */
	public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {

		@SuppressWarnings("unchecked")
		@Override
		public BaseModel createFromParcel(Parcel source) {
			// The parcel layout is: class name, the fields in dehydrate order, then the client
			// object. It must match writeToParcel. Returns null if the class cannot be loaded or
			// created.
			Class<BaseModel> clazz;
			try {
				clazz = (Class<BaseModel>) Class.forName(source.readString());
			    Log.i("BaseModel", "Creator: " + clazz.getSimpleName());
				// Requires an accessible no-arg constructor, which also runs
				// constructClassfieldSet.
				BaseModel model = clazz.newInstance();
				BaseModel.rehydrate(model, source);
				model.clientObject = source.readParcelable(ClientObject.class.getClassLoader());
				return model;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public BaseModel[] newArray(int size) {

			return new BaseModel[size];
		}
	};

	/** The model fields that match the schema, by name. */
	private Map<String, Field> modelFields;

	/** The Constant compareMemberByName. */
	private static Comparator compareMemberByName = new CompareMemberByName();

	/**
 * Orders members by name, followed by their signature for methods and constructors.
 */
	public static class CompareMemberByName implements Comparator {

		/**
	 * Instantiates a new compare member by name.
	 */
		private CompareMemberByName() {
		}

		/*
	     * (non-Javadoc)
	     * 
	     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	     */
		@Override
		public int compare(Object m1, Object m2) {
			// m2 is cast by m1's kind, so both members must be of the same kind. Sorting gives
			// dehydrate and rehydrate the same order, because getDeclaredFields has no guaranteed
			// order.
			String name1 = ((Member) m1).getName();
			String name2 = ((Member) m2).getName();

			if (m1 instanceof Method) {
				name1 += getSignature((Method) m1);
				name2 += getSignature((Method) m2);
			} else if (m1 instanceof Constructor) {
				name1 += getSignature((Constructor) m1);
				name2 += getSignature((Constructor) m2);
			}

			// Fields compare by bare name only; declared fields of one class have unique names, so
			// their order is fixed.
			return name1.compareTo(name2);
		}
	}

	/** The Constant TAG. */
	private final String TAG = BaseModel.class.getSimpleName();

	/**
	 * The argument is ignored; this behaves like the no-arg constructor.
	 */
	public BaseModel(Parcelable in) {
		this();
	}

	/**
 * Instantiates a new base model.
 *
 * @param clientObject
 *            the client object
 */
	public BaseModel(IClientObject clientObject) {
		// this() builds modelFields first, which mapObject needs to find the target fields.
		this();
		this.clientObject = clientObject;
		this.mapObject();
	}

	/**
	 * Calls the abstract getClientObjectType during construction, before subclass fields are
	 * initialised, so implementations must not rely on instance fields.
	 */
	public BaseModel() {
		constructClassfieldSet();
	}

	/**
 * Construct classfield set.
 *
 */
	private synchronized void constructClassfieldSet() {
		// Replaced on every call. If the schema lookup fails below, it stays empty.
		modelFields = new ConcurrentHashMap<String, Field>();
		try {
			Field[] declaredFields = this.getClass().getDeclaredFields();
			List<FieldMetadata> fields = getClientObjectType().getSchema();
			Set<String> matchSet = Sets.<String>newHashSetWithExpectedSize(fields.size());
			for (FieldMetadata fld : fields) {
				matchSet.add(fld.getName());
				if (fld.isKey()) {
					keyFieldName = fld.getName();
				}
			}

			// Only fields declared on the concrete class are seen, not inherited ones.
			for (Field fieldFromInstance : declaredFields) {
				// keep only the fields that appear in the schema
				if (matchSet.contains(fieldFromInstance.getName())) {
					modelFields.put(fieldFromInstance.getName(), fieldFromInstance);
				} else {
					Log.w(this.getClass().getSimpleName(), "Discarding field '" + fieldFromInstance.getName()
					        + "' from CO mapping");
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing schema, is logged; save retries through
			// ensureModelFieldInitialization.
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

	}

	/**
 * Gets the signature.
 *
 * @param m
 *            the m
 * @return the signature
 */
	private static String getSignature(Method m) {
		// Builds a JVM method descriptor, e.g. int f(String[]) gives "([Ljava/lang/String;)I".
		String sig;
		sig = "(";
		Class<?>[] params = m.getParameterTypes();
		for (int j = 0; j < params.length; j++) {
			sig += getSignature(params[j]);
		}
		sig += ")";
		sig += getSignature(m.getReturnType());
		return sig;
	}

	/**
 * Gets the signature.
 *
 * @param c
 *            the c
 * @return the signature
 */
	private static String getSignature(Constructor c) {
		String sig;
		sig = "(";
		Class<?>[] params = c.getParameterTypes();
		for (int j = 0; j < params.length; j++) {
			sig += getSignature(params[j]);
		}
		// Constructors return void, hence the closing V.
		sig += ")V";
		return sig;
	}

	/**
 * Gets the signature.
 *
 * @param c
 *            the c
 * @return the signature
 */
	private static String getSignature(Class c) {
		// Gives a JVM type descriptor, e.g. int[][] gives "[[I" and Object gives
		// "Ljava/lang/Object;".
		String sig = null;
		if (c.isArray()) {
			sig = "";
			int nbrDimensions = 0;
			while (c.isArray()) {
				nbrDimensions++;
				c = c.getComponentType();
			}
			StringBuffer arrayPrefix = new StringBuffer();
			for (int i = 0; i < nbrDimensions; i++) {
				arrayPrefix.append("[");
			}
			arrayPrefix.append(getSignature(c));
			sig = arrayPrefix.toString();

		} else if (c.isPrimitive()) {
			if (c == Integer.TYPE) {
				sig = "I";
			} else if (c == Byte.TYPE) {
				sig = "B";
			} else if (c == Long.TYPE) {
				sig = "J";
			} else if (c == Float.TYPE) {
				sig = "F";
			} else if (c == Double.TYPE) {
				sig = "D";
			} else if (c == Short.TYPE) {
				sig = "S";
			} else if (c == Character.TYPE) {
				sig = "C";
			} else if (c == Boolean.TYPE) {
				sig = "Z";
			} else if (c == Void.TYPE) {
				sig = "V";
			}
		} else {
			sig = "L" + c.getName().replace('.', '/') + ";";
		}
		return sig;
	}

	/**
 * Gets the subset of fields to retrieve; none by default.
 *
 * @return the field subset, or null
 */
	public Set<String> getFieldSubset() {
		// Null means no subset; subclasses override this to narrow retrieval.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
 * Gets the client object type this model maps to.
 *
 * @return the client object type
 */
	public abstract IClientObjectType getClientObjectType();

	/**
 * Writes the declared fields of a model to a parcel.
 *
 * @param model
 *            the model
 * @param parcel
 *            the parcel
 * @throws IllegalAccessException
 *             the illegal access exception
 */
	public static void dehydrate(BaseModel model, Parcel parcel) throws IllegalAccessException {

		// Writes every declared instance field of the concrete class in name order, including fields
		// not in the schema. Unsupported types write nothing, matching rehydrate, so the stream stays
		// aligned.
		Log.i("BaseModel", "dehydrating... " + model.getClass().toString());
		Field[] flds = model.getClass().getDeclaredFields();
		Arrays.sort(flds, compareMemberByName);
		for (Field fld : flds) {
			if (Modifier.isStatic(fld.getModifiers())) continue;
			fld.setAccessible(true);
			if (fld.getType().equals(int.class)) {
				int i = fld.getInt(model);
				parcel.writeInt(i);
			} else if (fld.getType().equals(double.class)) {
				double d = fld.getDouble(model);
				parcel.writeDouble(d);
			} else if (fld.getType().equals(float.class)) {
				float f = fld.getFloat(model);
				parcel.writeFloat(f);
			} else if (fld.getType().equals(long.class)) {
				long l = fld.getLong(model);
				parcel.writeLong(l);
			} else if (fld.getType().equals(String.class)) {
				String s = (String) fld.get(model);
				parcel.writeString(s);
			} else if (fld.getType().equals(boolean.class)) {
				boolean b = fld.getBoolean(model);
				parcel.writeByte((byte) (b ? 1 : 0));
			} else if (fld.getType().equals(Date.class)) {
				Date d = (Date) fld.get(model);
				// A null Date is written as 0.
				long millis = 0;
				if (d != null)
					millis = d.getTime();
				parcel.writeLong(millis);
			} else if (BaseModel.class.isAssignableFrom(fld.getType())) {
				Log.e("BaseModel", ":  (" + fld.getType().toString() + ")");
				// A nested model is written through its own writeToParcel, class name included.
				parcel.writeParcelable((BaseModel) fld.get(model), 0);
			} else {
				Log.e("BaseModel", "Could not write field to parcel:  (" + fld.getType().toString() + ")");
			}
		}
	}

	/**
 * Rehydrate.
 *
 * @param model
 *            the model
 * @param parcel
 *            the parcel
 * @throws IllegalAccessException
 *             the illegal access exception
 */

	public static void rehydrate(BaseModel model, Parcel parcel) throws IllegalAccessException {

		// Must mirror dehydrate type for type and in the same order; add any new type to both.
		Log.i("BaseModel", "rehydrating... " + model.getClass().toString());
		Field[] flds = model.getClass().getDeclaredFields();
		Arrays.sort(flds, compareMemberByName);
		for (Field fld : flds) {
			if (Modifier.isStatic(fld.getModifiers())) continue;
			fld.setAccessible(true);
			if (fld.getType().equals(int.class)) {
				int i = parcel.readInt();
				fld.set(model, i);
			} else if (fld.getType().equals(double.class)) {
				double d = parcel.readDouble();
				fld.set(model, d);
			} else if (fld.getType().equals(float.class)) {
				float f = parcel.readFloat();
				fld.set(model, f);
			} else if (fld.getType().equals(long.class)) {
				long l = parcel.readLong();
				fld.set(model, l);
			} else if (fld.getType().equals(String.class)) {
				String s = parcel.readString();
				fld.set(model, s);
			} else if (fld.getType().equals(boolean.class)) {
				byte b = parcel.readByte();
				// dehydrate writes only 1 or 0.
				fld.set(model, b == 1);
			} else if (fld.getType().equals(Date.class)) {
				long millis = parcel.readLong();
				// 0 means null, so the field keeps its constructor value; a Date at epoch 0 also
				// reads back as unset.
				if (millis != 0)
					fld.set(model, new Date(millis));

			} else if (BaseModel.class.isAssignableFrom(fld.getType())) {
				Log.e("BaseModel", "read BaseModel:  (" + fld.getType().toString() + ")");
				BaseModel nested = parcel.readParcelable(fld.getType().getClassLoader());
				fld.set(model, nested);
			} else {
				Log.e("BaseModel", "Could not read field from parcel: " + fld.getName() + " ("
				        + fld.getType().toString() + ")");
			}

		}
	}

	/* Not thread safe */
	/**
 * Save.
 *
 * @throws JalvaliaException
 *             the jalvalia exception
 * @throws IllegalAccessException
 *             the illegal access exception
 */
	public void save() throws JalvaliaException, IllegalAccessException {
		// Rebuilds modelFields if the constructor could not build them.
		ensureModelFieldInitialization();
		ConcurrentHashMap<String, Object> tempData = new ConcurrentHashMap<String, Object>();
		for (String name : modelFields.keySet()) {
			// only non-key fields are written, and only when a key field is known
			if (keyFieldName == null || name.equals(keyFieldName)) {
				continue;
			}
			Field fld = modelFields.get(name);
			fld.setAccessible(true);
			Object value = fld.get(this);
			// Null values are left out of the create data.
			if (value != null) {
				tempData.put(name, value);
			}
		}
		// Replaces any previous client object with the newly created one, then copies its data
		// back into the fields.
		clientObject = getClientObjectType().create(tempData);
		this.mapObject();
	}

	/* Not thread safe */
	/**
 * Update.
 *
 * @return true, if successful
 * @throws JalvaliaException
 *             the jalvalia exception
 * @throws IllegalAccessException
 *             the illegal access exception
 */
	public boolean update() throws JalvaliaException, IllegalAccessException {
		// dataToSave holds updateable non-key fields to send. newDataMap holds updateable or key
		// values used to rebuild the local client object.
		ConcurrentHashMap<String, Object> dataToSave = new ConcurrentHashMap<String, Object>();
		Map<String, Object> newDataMap = clientObject == null ? new ConcurrentHashMap<String, Object>()
		        : clientObject.getData();
		// Unlike save, this does not call ensureModelFieldInitialization, so modelFields must
		// already be filled.
		List<FieldMetadata> schema = this.getClientObjectType().getSchema();
		for (String name : modelFields.keySet()) {

			Field fld = modelFields.get(name);
			fld.setAccessible(true);
			boolean isFieldUpdateable = false;
			Object value = fld.get(this);

			// add the field value to the newDataMap used to create a new instance
			// to overwrite the clientobject ref
			if (newDataMap != null && value != null) {
				if (this.getClientObjectType().getFieldMetadata(name).isUpdateable()
				        || this.getClientObjectType().getFieldMetadata(name).isKey()) {

					newDataMap.put(name, value);

				}
			}

			// only non-key fields go into the update map, and only when a
			// key field is known
			if (keyFieldName == null || name.equals(keyFieldName)) {
				continue;
			}

			isFieldUpdateable = this.isFieldUpdateable(schema, name);

			if (isFieldUpdateable && value != null) {
				dataToSave.put(name, value);
			}
		}

		if (newDataMap != null) {
			// Requires the type to be a ClientObjectType.
			clientObject = new ClientObject((ClientObjectType) this.getClientObjectType(), newDataMap);
		}

		// update runs on the rebuilt object; only on success are the sent values merged into its
		// data.
		boolean updated = clientObject.update(dataToSave);
		if (updated) {
			clientObject.getData().putAll(dataToSave);
			return true;
		} else {
			return false;
		}
	}

	/**
 * Checks if is field updateable.
 *
 * @param schema
 *            the schema
 * @param fieldName
 *            the field name
 * @return true, if is field updateable
 */
	private boolean isFieldUpdateable(List<FieldMetadata> schema, String fieldName) {
		// Linear scan; false for names absent from the schema.
		for (FieldMetadata fld : schema) {
			if (fld.getName().equals(fieldName) && fld.isUpdateable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies client object data into the matching fields. Null values leave fields unchanged. A
	 * null client object or mismatched type is only logged, and any fields left after a failure
	 * are not set.
	 */
	private void mapObject() {

		try {
			Map<String, Object> map = clientObject.getData();
			if (map != null) {
				for (String name : modelFields.keySet()) {

					Field fld = modelFields.get(name);
					fld.setAccessible(true);
					Object value = map.get(name);
					if (value != null) {
						fld.set(this, value);
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			Log.e(TAG, "Error while invoking setter methods on " + this.getClass().getSimpleName());
		}
	}

	private void ensureModelFieldInitialization() {
		// Also rebuilds when empty, e.g. after a schema failure during construction.
		if (modelFields == null || modelFields.isEmpty()) {
			constructClassfieldSet();
		}
	}

	/**
 * Removes the underlying client object.
 *
 * @throws JalvaliaException
 *             the jalvalia exception
 */
	public void delete() throws JalvaliaException {
		this.clientObject.remove();

	}

	/**
 * Writes <tt>this</tt> object to a parcel using reflection.
 *
 * @param out
 *            the out
 * @param flags
 *            the flags
 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		// The class name goes first so CREATOR can instantiate the right subclass.
		out.writeString(this.getClass().getName());
		try {
			BaseModel.dehydrate(this, out);
			out.writeParcelable(clientObject, 0);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
