package com.jalvalia.android.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvalia.android.EValueType;

/**
 *
 * The Class FieldMetadata.
 */
public class FieldMetadata implements Parcelable {
	
	 /** The field name. */
	private String name;

	    /** The type. */
    private EValueType type;
	    
    /** Whether a value is required for this field. */
    private boolean required;
    
	    /** The updateable. */
    private boolean updateable;

	    /** The key. */
    private boolean key;

	    /** The has parent. */
    private boolean hasParent;


	    /**
 * Instantiates a new field metadata.
 *
 * @param name
 *            the name
 * @param type
 *            the type
 * @param required
 *            the required
 * @param updateable
 *            the updateable
 */
	public FieldMetadata(String name, EValueType type, boolean required, boolean updateable) {
		// This constructor leaves key and hasParent false.
		super();
		this.name = name;
		this.type = type;
		this.required = required;
		this.updateable = updateable;
	}

	    /**
 * Instantiates a new field metadata.
 *
 * @param name
 *            the name
 * @param type
 *            the type
 * @param required
 *            the required
 * @param updateable
 *            the updateable
 * @param key
 *            the key
 * @param hasParent
 *            the has parent
 */
	public FieldMetadata(String name, EValueType type, boolean required, boolean updateable, boolean key,
	        boolean hasParent) {
		this(name, type, required, updateable);
		this.key = key;
		this.hasParent = hasParent;
	}

	    /** Instantiates a new field metadata. */
    public FieldMetadata() {
		super();
	}

	    /** The parcel creator. */
    @SuppressWarnings("unchecked")
	public static final Parcelable.Creator<FieldMetadata> CREATOR = new Creator() {
        @Override
		public FieldMetadata createFromParcel(Parcel in) {
            return new FieldMetadata(in);
        }


        @Override
		public FieldMetadata[] newArray(int size) {
            return new FieldMetadata[size];
        }
    };

    public FieldMetadata(Parcel in) {
        // Reads in exactly the order writeToParcel writes: name, type name, then the required,
        // updateable, key and hasParent bytes. Changing either side alone misaligns every later
        // value.
        name = in.readString();
        // valueOf throws IllegalArgumentException for a name with no matching constant. A null
        // type is written as the text "null", which no constant can have, so type must be set
        // before parcelling.
        type = EValueType.valueOf(in.readString());
        // Any nonzero byte reads back as true.
        required = in.readByte() != 0;
        updateable = in.readByte() != 0;
        key = in.readByte() != 0;
        hasParent = in.readByte() != 0;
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
 * Gets the name.
 *
 * @return the name
 */
	public String getName() {
		return name;
	}

	    /**
 * Gets the type.
 *
 * @return the type
 */
	public EValueType getType() {
		return type;
	}

	    /**
 * Checks for parent.
 *
 * @return true, if successful
 */
	public boolean hasParent() {
		return hasParent;
	}

	    /**
 * Checks if is key.
 *
 * @return true, if is key
 */
	public boolean isKey() {
		return key;
	}

	    /**
 * Checks if is required.
 *
 * @return true, if is required
 */
	public boolean isRequired() {
		return required;
	}

	    /**
 * Checks if is updateable.
 *
 * @return true, if is updateable
 */
	public boolean isUpdateable() {
		return updateable;
	}

	    /**
 * Write to parcel.
 *
 * @param dest
 *            the dest
 * @param flags
 *            the flags
 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(name);
        // String.valueOf uses toString, which must equal the constant name for valueOf to read it
        // back.
        dest.writeString(String.valueOf(type));
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeByte((byte) (updateable ? 1 : 0));
        dest.writeByte((byte) (key ? 1 : 0));
        dest.writeByte((byte) (hasParent ? 1 : 0));


	}
	
}
