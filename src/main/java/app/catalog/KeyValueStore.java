/*
 * Stores string pairs in two parallel lists, with keys in ascending String.compareTo order so that
 * lookups can use binary search and index i of each list belongs to the same entry. Writes go
 * through set, which trims the key and removes the entry when the value is null or empty;
 * otherwise it replaces the value or inserts the pair at its sorted position. The store converts
 * to and from bytes where each entry is key, field separator, value, record separator. Typed
 * getters parse the stored text and fall back to empty, zero or false.
 */
package app.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class KeyValueStore
{
    private final List<String> keys;
    private final List<String> values;
    /**
     * When positive, set removes the entry at index 0, the smallest key, before writing once the
     * count has reached this limit; it starts at zero, which means no limit.
     */
    private int  maxSize;
    /**
     * Used by toString only; toBytes and loadFromBytes take their own separators as parameters,
     * which hide these fields.
     */
    private final byte recordSeparator = 0x01;
    private final byte fieldSeparator  = 0x02;

    //==============================================================================================
    public KeyValueStore()
    {
        this.keys = new ArrayList<String>();
        this.values = new ArrayList<String>();
        this.maxSize = 0;
    }
    //==============================================================================================
    private int byteLength()
    {
        // Counts each key and value in default-charset bytes plus one separator byte each; key "a"
        // with value "bc" gives 1+1+2+1 = 5, the exact size toBytes fills.
        int result = 0;
        try
        {
            for(int i = 0; i < keys.size(); i++)
            {
                result += keys.get(i).getBytes().length + 1;
                result += values.get(i).getBytes().length + 1;
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }
    //==============================================================================================
    private int findInsertIndex(List<String> list, String value)
    {
        // Returns the slot where value fits in the sorted list, or -1 meaning append at the end;
        // an empty list also gives -1, and a value already present returns its own index.
        int result = -1;
        int size = list.size();

        if(size <= 0)
        {
            return (result);
        }

        int request = 0;
        int first = request;
        int last  = size - 1;
        int future = last;
        String current;
        int compare;

        while(first <= last)
        {
            request = (first + last) / 2;
            current = list.get(request);
            compare = current.compareTo(value);
            if(compare == 0)
            {
                result = request;
                break;
            }
            else
            {
                // Once the window is one or two items wide, the probe's neighbour decides the
                // slot; with [b, d] and c, probe b is smaller and the next item d is larger, so
                // the result is 1.
                if((last - first) <= 1)
                {
                    if(compare < 0)
                    {
                        // The probe is the last item and still smaller, so the value sorts past
                        // the end; with [b, d] and e this is reached after first moves to 1, and
                        // -1 asks for an append.
                        if(request == future)
                        {
                            result = -1;
                            break;
                        }
                        current = list.get(request + 1);
                        if(value.compareTo(current) < 0)
                        {
                            result = (request + 1);
                            break;
                        }
                    }
                    else
                    {
                        // A larger probe at index 0 means the value becomes the new first item;
                        // [b, d] with a gives 0.
                        if(request == 0)
                        {
                            result = request;
                            break;
                        }
                        current = list.get(request - 1);
                        if(current.compareTo(value) < 0)
                        {
                            result = request;
                            break;
                        }
                    }
                }
                if(compare < 0)
                {
                    first = request + 1;
                }
                else
                {
                    last = request - 1;
                }
            }
        }
        return (result);
    }
    //==============================================================================================
    private int binarySearch(List<String> list, String value)
    {
        // Null or empty keys are never found, so getString and remove treat them as missing.
        if((list == null) || (value == null) || (value.isEmpty())) return(-1);

        boolean isFound = false;
        int request = 0;
        int first = 0;
        int last  = list.size() - 1;
        int compare;

        while(first <= last)
        {
            request = (first + last) / 2;
            compare = value.compareTo(list.get(request));
            if(compare == 0)
            {
                isFound = true;
                break;
            }
            else if(compare < 0)
            {
                last = request - 1;
            }
            else
            {
                first = request + 1;
            }
        }
        if(isFound)
        {
            return(request);
        }
        return(-1);
    }
    //==============================================================================================
    public boolean merge(KeyValueStore other)
    {
        if(other == null) return(false);

        boolean result = false;
        try
        {
            // Each pair goes through put, so copies land in sorted order and replace same-named
            // keys; if an exception stops the loop, entries copied so far stay and false is
            // returned.
            for(int i = 0; i < other.size(); i++)
            {
                put(other.keys.get(i), other.values.get(i));
            }
            result = true;
        }
        catch (Exception e)
        {

        }
        return(result);
    }
    //==============================================================================================
    public void clear()
    {
        keys.clear();
        values.clear();
    }
    //==============================================================================================
    public int size()
    {
        return(count());
    }
    //==============================================================================================
    public String getValue(int index)
    {
        // An index outside the list gives the empty string instead of throwing.
        String result = "";
        try
        {
            if((index >= 0) && (index < values.size()))
            {
                result = values.get(index);
            }
        }
        catch (Exception e)
        {

        }
        return(result);
    }
    //==============================================================================================
    public String[] toLines()
    {
        // Null, not an empty array, when the store has no entries; each line reads key=value and
        // ends with a newline.
        String[] result = null;
        try
        {
            int length = keys.size();

            if(length > 0)
            {
                result = new String[length];
                for(int i = 0; i < length; i++)
                {
                    result[i] = keys.get(i) + "=" + values.get(i) + "\n";
                }
            }
        }
        catch (Exception e)
        {

        }
        return(result);
    }
    //==============================================================================================
    public boolean getBoolean(String key)
    {
        try
        {
            // A missing or empty value becomes "0", and any text other than exactly "0" counts as
            // true, so "1" and "false" both give true.
            String value = getString(key);
            if((value == null) || (value.isEmpty()))
            {
                value = "0";
            }
            return(!value.equals("0"));
        }
        catch (Exception e)
        {

        }
        return (false);
    }
    //==============================================================================================
    @Override
    protected void finalize()
    {
        clear();
    }
    //==============================================================================================
    public int getInt(String key)
    {
        try
        {
            String value = getString(key);
            if((value == null) || (value.isEmpty()))
            {
                value = "0";
            }
            // Non-numeric text such as "abc" makes parseInt throw, and the catch turns that into
            // 0.
            return(Integer.parseInt(value));
        }
        catch (Exception e)
        {

        }
        return (0);
    }
    //==============================================================================================
    public int getMaxSize()
    {
        return(this.maxSize);
    }
    //==============================================================================================
    public String getKey(int index)
    {
        String result = "";
        try
        {
            if((index >= 0) && (index < keys.size()))
            {
                result = keys.get(index);
            }
        }
        catch (Exception e)
        {

        }
        return(result);
    }
    //==============================================================================================
    public List<String> getKeys()
    {
        // Returns the internal list itself, so changes made through it change the store and must
        // keep the ascending order that the binary searches rely on.
        return(this.keys);
    }
    //==============================================================================================
    public String getValueAt(int index)
    {
        String result = "";
        try
        {
            if((index >= 0) && (index < values.size()))
            {
                result = values.get(index);
            }
        }
        catch (Exception e)
        {

        }
        return(result);
    }
    //==============================================================================================
    public String getString(String key)
    {
        // A missing key yields the empty string, never null.
        String result = "";
        try
        {
            int index = -1;
            index = binarySearch(keys, key);
            if(index >= 0)
            {
                result = values.get(index);
            }
            if((result == null) || (result.isEmpty()))
            {
                result = "";
            }
        }
        catch (Exception e)
        {

        }
        return(result);
    }
    //==============================================================================================
    public int indexOf(String key)
    {
        return(binarySearch(getKeys(), key));
    }
    //==============================================================================================
    public int loadFromBytes(byte[] data, byte recordSeparator, byte fieldSeparator)
    {
        try
        {
            Vector<byte[]> source = new Vector<byte[]>();
            byte[] buffer;
            int position = 0;
            int found = -1;
            int length = -1;
            int size = data.length;
            // The first pass cuts data into records at each recordSeparator; a negative index from
            // AppUtils.indexOfByte counts as no further separator, so the remaining bytes become
            // the last record, and empty records between adjacent separators are skipped.
            while(position < size)
            {
                found = AppUtils.indexOfByte(data, position, recordSeparator);
                if(found >= 0)
                {
                    length = found - position;
                    if(length > 0)
                    {
                        buffer = new byte[length];
                        System.arraycopy(data, position, buffer, 0, length);
                        source.addElement(buffer);
                    }
                    position = found + 1;
                }
                else
                {
                    length = size - position;
                    if(length > 0)
                    {
                        buffer = new byte[length];
                        System.arraycopy(data, position, buffer, 0, length);
                        source.addElement(buffer);
                    }
                    break;
                }
            }
            String key;
            String value;
            int separator;
            for(int i = 0; i < source.size(); i++)
            {
                buffer = source.get(i);
                separator = AppUtils.indexOfByte(buffer, 0, fieldSeparator);
                // A record needs a non-empty key before its first fieldSeparator; a record without
                // one, or one that starts with it, stops parsing, so later records are not loaded.
                if(separator > 0)
                {
                    byte[] keyBytes = new byte[separator];
                    System.arraycopy(buffer, 0, keyBytes, 0, keyBytes.length);
                    key = new String(keyBytes);
                    position = separator + 1;
                    length = buffer.length - position;
                    // Records with nothing after the separator are skipped; the rest are stored
                    // through set with trimming, so a repeated key keeps the last value.
                    if(length > 0)
                    {
                        byte[] valueBytes = new byte[length];
                        System.arraycopy(buffer, position, valueBytes, 0, valueBytes.length);
                        value = new String(valueBytes);
                        set(key, value, true);
                    }
                }
                else
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {

        }
        // Existing entries are not cleared first, so the count includes them; null data throws
        // inside the try and leaves the store unchanged.
        return(keys.size());
    }
    //==============================================================================================
    public void removeAt(int index)
    {
        try
        {
            if((index >= 0) && (index < keys.size()))
            {
                // Both lists shrink together so entries stay paired by index.
                keys.remove(index);
                values.remove(index);
            }
        }
        catch (Exception e)
        {

        }
    }
    //==============================================================================================
    public void remove(String key)
    {
        try
        {
            if((key != null) && (!key.isEmpty()))
            {
                int index = binarySearch(keys, key);
                if(index >= 0)
                {
                    keys.remove(index);
                    values.remove(index);
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    //==============================================================================================
    public void putInt(String key, int value)
    {
        set(key, String.valueOf(value), false);
    }
    //==============================================================================================
    @Override
    public String toString()
    {
        return(toText(recordSeparator, fieldSeparator));
    }
    //==============================================================================================
    public void put(String key, String value)
    {
        set(key, value, false);
    }
    //==============================================================================================
    public void set(String key, String value, boolean trim)
    {
        try
        {
            // A null key makes trim throw, and the catch swallows it, so nothing is stored or
            // removed.
            key = key.trim();
            if((trim)&&(value != null)&&(!value.isEmpty()))
            {
                value = value.trim();
            }
            // An empty value is how entries are deleted: put(key, "") removes key.
            if((value != null) && (!value.isEmpty()))
            {
                if((getMaxSize() > 0) && (size() >= getMaxSize()))
                {
                    removeAt(0);
                }
                int index = -1;
                index = binarySearch(keys, key);
                if(index < 0)
                {
                    // The key is absent, so its sorted slot is looked up; -1 means it sorts after
                    // every existing key and is appended.
                    index = findInsertIndex(keys, key);
                    if(index < 0)
                    {
                        keys.add(key);
                        values.add(value);
                    }
                    else
                    {
                        keys.add(index, key);
                        values.add(index, value);
                    }
                }
                else
                {
                    keys.set(index, key);
                    values.set(index, value);
                }
            }
            else
            {
                remove(key);
            }
        }
        catch (Exception e)
        {

        }
    }
    //==============================================================================================
    public void putBoolean(String key, boolean value)
    {
        set(key, (value ? "1" : "0"), false);
    }
    //==============================================================================================
    public int count()
    {
        return(keys.size());
    }
    //==============================================================================================
    public byte[] toBytes(byte recordSeparator, byte fieldSeparator)
    {
        // The array is sized by byteLength first, then each key and value is copied with a
        // separator after each, so the output ends with recordSeparator; an empty store gives an
        // empty array.
        byte[] result = new byte[0];

        try
        {
            int length = byteLength();
            result = new byte[length];
            byte[] buffer;
            int offset = 0;
            for(int i = 0; i < keys.size(); i++)
            {
                buffer = keys.get(i).getBytes();
                System.arraycopy(buffer, 0, result, offset, buffer.length);
                offset += buffer.length;
                result[offset] = fieldSeparator;
                offset++;
                buffer = values.get(i).getBytes();
                System.arraycopy(buffer, 0, result, offset, buffer.length);
                offset += buffer.length;
                result[offset] = recordSeparator;
                offset++;
            }
        }
        catch (Exception e)
        {
            result = new byte[0];
        }
        return(result);
    }
    //==============================================================================================
    public String toText(byte recordSeparator, byte fieldSeparator)
    {
        String result = "";
        try
        {
            byte[] data = toBytes(recordSeparator, fieldSeparator);
            // Decodes with the default charset, the same one getBytes used, so the text matches
            // what toBytes produced.
            result = new String(data);
        }
        catch (Exception e)
        {

        }
        return(result);
    }
}
