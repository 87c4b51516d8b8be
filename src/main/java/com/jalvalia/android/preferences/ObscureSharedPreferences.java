/*
 * Wraps an Android SharedPreferences store so that string and int values are kept as
 * password-based ciphertext, while booleans, floats and longs are kept as plain text strings.
 * Writes go through the inner Editor, which turns every value into a string and passes strings and
 * ints through encrypt before handing them to the wrapped editor. Reads go back through the
 * getters, which fetch the raw string and then decrypt it, parse it, or both. encrypt and decrypt
 * share the static SECRET set by setNewKey and a salt taken from the device serial, so setNewKey
 * must run before the first encrypted read or write. getPrefs hands out one instance per process.
 */
package com.jalvalia.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.util.Map;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.jalvalia.android.utils.StringUtils;

@SuppressWarnings("deprecation,unused")
public class ObscureSharedPreferences implements SharedPreferences
{
    private static final String TAG = ObscureSharedPreferences.class.getSimpleName();

    /**
     * Password used to derive the encryption key; set through {@link #setNewKey(String)}.
     */
    private static char[] SECRET;
    
    /**
     * Properly encoded UTF-8 encryption/decryption
     */
    private static final String UTF8 = "UTF-8";

    /**
     * Set to true by getFloat, getInt and getLong when a stored string cannot be parsed, which
     * after a key change usually means decryption did not succeed. Nothing in this class ever
     * resets it, so a caller that wants to detect a later failure has to clear it first.
     */
    public static boolean decryptionErrorFlag = false;

    /**
     * Singleton instance instantiated upon first request of prefs.
     */
    private static ObscureSharedPreferences preferences;

    /**
     * Underlying SharedPreferences that stores the values.
     */
    private SharedPreferences delegate;

    private Context mContext;


    /**
     * Each instance wraps a fresh editor of the underlying store, so nothing it records reaches
     * storage until commit or apply. Every put stores a string, which is why each getter first
     * tries getString.
     */
    public class Editor implements SharedPreferences.Editor
    {

        /**
         * Implementation of {@link SharedPreferences.Editor} which delegates all calls.
         */
        protected SharedPreferences.Editor delegate;

        /**
         * Constructor.
         */
        public Editor()
        {
            delegate = ObscureSharedPreferences.this.delegate.edit();
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.SharedPreferences.Editor#putBoolean(java.lang.String, boolean)
         */
        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value)
        {
            // Stored as unencrypted text, e.g. true becomes "true", which getBoolean later parses
            // without calling decrypt.
            delegate.putString(key, Boolean.toString(value));
            return this;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.SharedPreferences.Editor#putFloat(java.lang.String, float)
         */
        @Override
        public SharedPreferences.Editor putFloat(String key, float value)
        {
            // Also unencrypted: 1.5f is stored as "1.5" and read back by getFloat with
            // Float.parseFloat.
            delegate.putString(key, Float.toString(value));
            return this;
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#putInt(java.lang.String, int)
         */
        @Override
        public SharedPreferences.Editor putInt(String key, int value)
        {
            // Ints are the only numeric type that is encrypted. 42 becomes the string "42" and
            // then the Base64 ciphertext of its bytes, so getInt must decrypt before parsing.
            delegate.putString(key, encrypt(Integer.toString(value)));
            return this;
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#putLong(java.lang.String, long)
         */
        @Override
        public SharedPreferences.Editor putLong(String key, long value)
        {
            // Kept as plain text like booleans and floats, e.g. 10000000000L is stored as
            // "10000000000" and getLong parses it directly.
            delegate.putString(key, Long.toString(value));
            return this;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.SharedPreferences.Editor#putString(java.lang.String,
         * java.lang.String)
         */
        @Override
        public SharedPreferences.Editor putString(String key, String value)
        {
            // A null value is encrypted as zero bytes, so getString later returns it as an empty
            // string rather than the caller's default.
            delegate.putString(key, encrypt(value));
            return this;
        }
        /*
         * (non-Javadoc)
         * @see
         * android.content.SharedPreferences.Editor#putStringSet(java.lang.String,
         * java.util.Set)
         */
        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values)
        {
            return null;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.SharedPreferences.Editor#remove(java.lang.String)
         */
        @Override
        public SharedPreferences.Editor remove(String key)
        {
            // Keys are never encrypted, so removal goes straight to the wrapped editor.
            delegate.remove(key);
            return this;
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#clear()
         */
        @Override
        public SharedPreferences.Editor clear()
        {
            delegate.clear();
            return this;
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#commit()
         */
        @Override
        public boolean commit()
        {
            // Writes everything collected by this Editor and returns the underlying store's
            // success flag.
            return delegate.commit();
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#apply()
         */
        @Override
        public void apply()
        {
            // Like commit, but hands the write to the underlying store without waiting for a
            // result.
            delegate.apply();
        }
    }

    /**
     * Instances built here are separate from the one getPrefs keeps, but they share the static
     * SECRET and the same serial-based salt, so each can read what the other wrote.
     */
    public ObscureSharedPreferences(Context ctx, SharedPreferences prefs)
    {
        mContext = ctx;
        delegate = prefs;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. filename and mode take
     * effect only on the first call; later calls return that same instance even if they name
     * another file. Keeping the application context avoids holding on to the caller's Context.
     */
    public static synchronized ObscureSharedPreferences getPrefs(Context ctx, String filename, int mode)
    {
      if (preferences == null)
            preferences = new ObscureSharedPreferences(ctx.getApplicationContext(), ctx.getApplicationContext().getSharedPreferences(filename, mode));
        return preferences;
    }

    /**
     * A new Editor is returned on every call, so two editors open at the same time each carry
     * their own pending changes.
     */
    @Override
    public Editor edit()
    {
        return new Editor();
    }

    @Override
    public boolean contains(String key)
    {
        // Keys are stored as given, so presence is checked directly on the wrapped store.
        return delegate.contains(key);
    }

    /**
     * Restore an encrypted string value.
     * 
     * @param value Possibly encrypted cipher text
     * @return Plaintext string
     */
    public String decrypt(String value)
    {
        try
        {
            // Values are stored as Base64 text, so the ciphertext bytes are decoded first. A null
            // value becomes an empty array.
            final byte[] bytes = value != null ? Base64.decode(value.getBytes(UTF8), Base64.DEFAULT) : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            // The key is rebuilt from SECRET on every call, so a change made through setNewKey
            // applies to the very next decrypt.
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SECRET));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // The salt is the first 8 bytes of the device serial in UTF-8, zero-padded by
            // Arrays.copyOf if the serial is shorter, with an iteration count of 20. These must
            // match encrypt exactly, and because they depend on the device serial, ciphertext
            // moved to another device does not decrypt.
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Arrays.copyOf(Build.SERIAL.getBytes(UTF8), 8), 20));
            return new String(pbeCipher.doFinal(bytes), UTF8);
        }
        catch (Exception e)
        {
            // Any failure, such as bad Base64, a wrong key, or a length that is not a whole number
            // of 8-byte blocks, ends here and the input is returned unchanged. For example, a
            // boolean stored as "true" and read with getString decodes to 3 bytes, so "true" comes
            // back as is.
            Log.e(TAG, "Could not decrypt value. Value may be in plain text.");
        }
        return value;
    }

    /**
     * Obscure the string value. If the value is null, an empty byte array is encrypted.
     * 
     * @param value Plaintext string to encrypt
     * @return Cipher text
     * @throws RuntimeException
     */
    public String encrypt(String value)
    {
        try
        {
            // Unlike decrypt, a failure here is rethrown as RuntimeException, so putString or
            // putInt throws instead of storing anything.
            final byte[] bytes = value != null ? value.getBytes(UTF8) : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SECRET));

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // Same salt and iteration count as decrypt; if the two ever differ, stored values stop
            // decrypting.
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Arrays.copyOf(Build.SERIAL.getBytes(UTF8), 8), 20));
            // NO_WRAP keeps the Base64 on one line, which Base64.DEFAULT decoding in decrypt
            // accepts.
            return new String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP), UTF8);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getAll()
     */
    @Override
    public Map<String, ?> getAll()
    {
        // Always throws, so code that enumerates every entry cannot go through this wrapper.
        throw new UnsupportedOperationException("Currently getStringSet is not supported");
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getBoolean(java.lang.String, boolean)
     */
    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        String v;
        try
        {
            // This class only ever writes strings. A ClassCastException means the key holds a
            // native boolean written by a plain SharedPreferences, and that value is read
            // directly.
            v = delegate.getString(key, null);
        }
        catch (ClassCastException e)
        {
            return delegate.getBoolean(key, defValue);
        }
        // Boolean.parseBoolean returns true only for "true" in any case. Any other stored string,
        // including ciphertext from putString, yields false rather than defValue.
        return v != null ? Boolean.parseBoolean(v) : defValue;
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getFloat(java.lang.String, float)
     */
    @Override
    public float getFloat(String key, float defValue)
    {
        String v;
        try
        {
            v = delegate.getString(key, null);
        }
        catch (ClassCastException e)
        {
            return delegate.getFloat(key, defValue);
        }
        if (v == null)
        {
            return defValue;
        }
        try
        {
            // No decrypt here, because putFloat stores plain text. An unparseable string is
            // logged, sets decryptionErrorFlag and yields defValue.
            return Float.parseFloat(v);
        }
        catch (NumberFormatException nfe)
        {
            Log.e(TAG, nfe.getLocalizedMessage(), nfe);
            Log.e(TAG, "Failed to decrypt float value. Possible wrong decryption key");
            decryptionErrorFlag = true;
            return defValue;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getInt(java.lang.String, int)
     */
    @Override
    public int getInt(String key, int defValue)
    {
        String v;
        try
        {
            v = delegate.getString(key, null);
        }
        catch (ClassCastException e)
        {
            // Covers ints written natively by a plain SharedPreferences, which were never
            // encrypted.
            return delegate.getInt(key, defValue);
        }

        if (v == null)
        {
            return defValue;
        }
        try
        {
            // Trace: putInt(k, 42) stored ciphertext, decrypt returns "42", and parseInt gives 42.
            // Under a different SECRET, decrypt usually fails and returns the ciphertext itself;
            // parseInt rejects it, the flag is set and defValue is returned.
            return Integer.parseInt(decrypt(v));
        }
        catch (NumberFormatException nfe)
        {
            Log.e(TAG, nfe.getLocalizedMessage(), nfe);
            Log.e(TAG, "Failed to decrypt int value. Possible wrong decryption key");
            decryptionErrorFlag = true;
            return defValue;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getLong(java.lang.String, long)
     */
    @Override
    public long getLong(String key, long defValue)
    {
        String v;
        try
        {
            v = delegate.getString(key, null);
        }
        catch (Exception e)
        {
            // This catch takes any Exception, not only ClassCastException, and then reads the key
            // as a native long.
            return delegate.getLong(key, defValue);
        }

        if (v == null)
        {
            return defValue;
        }
        try
        {
            // Parsed without decrypt, since putLong writes plain text.
            return Long.parseLong(v);
        }
        catch (NumberFormatException nfe)
        {
            Log.e(TAG, nfe.getLocalizedMessage(), nfe);
            Log.e(TAG, "Failed to decrypt long value. Possible wrong decryption key");
            decryptionErrorFlag = true;
            return defValue;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getString(java.lang.String, java.lang.String)
     */
    @Override
    public String getString(String key, String defValue)
    {
        try
        {
            String v = delegate.getString(key, null);
            // null means the key is absent, so defValue is returned. Otherwise the value is
            // decrypted, and plain text that fails to decrypt comes back unchanged.
            return v == null ? defValue : decrypt(v);
        }
        catch (ClassCastException e)
        {
            return delegate.getString(key, defValue);
        }
    }


    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getStringSet()
     */
    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        // Always throws, like getAll; string sets are not handled by this wrapper.
        throw new UnsupportedOperationException("Currently getStringSet is not supported");
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.SharedPreferences#registerOnSharedPreferenceChangeListener
     * (android.content.SharedPreferences.OnSharedPreferenceChangeListener)
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        // Listeners are attached to the wrapped store, so the preferences object passed to their
        // callback is that store. Values read through it are raw ciphertext unless they are read
        // through this wrapper instead.
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.SharedPreferences#unregisterOnSharedPreferenceChangeListener
     * (android.content.SharedPreferences.OnSharedPreferenceChangeListener)
     */
    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * SECRET is static, so this replaces the password for every instance at once. Values written
     * under the old password no longer decrypt through the getters.
     */
    public static void setNewKey(String newKey)
    {
        if (StringUtils.isNullOrEmpty(newKey))
        {
            // A null or empty key falls back to the device serial as the password, the same serial
            // that already supplies the salt.
            Log.e(TAG, "Encryption key is not supposed to be null/empty. Using the device build as the encryption key");
            SECRET = Build.SERIAL.toCharArray();
        } else
        {
            SECRET = newKey.toCharArray();
        }
    }
}
