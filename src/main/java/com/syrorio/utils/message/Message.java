/*
 * Growable, ordered list of typed values with an integer type tag and optional call-stack text.
 * The values can be strings, boxed numbers, booleans, byte arrays, byte-array references and
 * nested messages. Values are appended at the end, read by index through typed getters, and
 * removed by index or from the end. Both equality and toString walk the values, so two messages
 * are equal exactly when their text renderings match.
 */
package com.syrorio.utils.message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Message implements MessageConstants
{
	/**
	 * Initial capacity of the backing array; length counts only the slots in use.
	 */
	int MINLEN = 10;

	private Object data[];

	private int type = 0;
	private int length = 0;

    StringBuffer callstack = null;

    public void appendToCallStack(String s)
    {
        if(callstack == null) callstack = new StringBuffer();
        callstack.append(s);
    }

    public void appendToCallStack(Throwable t)
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(bout));
        appendToCallStack(new String(bout.toByteArray()));
    }

	public Message()
	{
		data = new Object[MINLEN];
	}

	public Message(int type)
	{
		this.type = type;
		data = new Object[MINLEN];
	}

	public Message(Message m)
	{
		try
		{
			this.type = m.type;
			this.length = m.length;
			// The copy is sized to the used length, not to the source's capacity. An empty source
			// gives a zero-length array, which the first add grows to one slot.
			this.data = new Object[m.length];
			System.arraycopy(m.data, 0, data, 0, data.length);

			// Deep clone sub-messages and byte arrays; the other elements are immutable
			for(int i=0; i < data.length; i++)
			{
				if(data[i] instanceof Message)
				{
					data[i] = new Message((Message)data[i]);
				}
				else if(data[i] instanceof byte[])
				{
					data[i] = ( (byte[])data[i]).clone();
				}
			}

            if(m.callstack != null) callstack = new StringBuffer( m.callstack.toString() );
		}
		catch (Throwable fwd)
		{
			// Any failure while copying propagates unchanged, checked or not.
			throw rethrow(fwd);
		}
	}

    /**
     * Set an object at a specific index
     *
     * @param i int
     * @param o Object
     */
    public void set(int i, Object o)
	{
		// Writes into the backing array without changing length. A slot at or past length stays
		// invisible to get and toString.
		data[i] = o;
	}

	/**
	 * Stores at index length without incrementing it, so every caller must increment length right
	 * after, or the next add overwrites the same slot. A full array of 10 grows to 16, then 25.
	 */
	private void add(Object o)
	{
		if(length == data.length)
		{
			Object ndata[] = new Object[(int)(data.length*1.5)+1];
			System.arraycopy(data, 0, ndata, 0, length);
			data = ndata;
		}
		data[length] = o;
	}

	private Object internal_remove(int i)
	{
		Object o = data[i];
		// Shifts the later values left by one and clears the old last slot; callers decrement
		// length afterwards.
		for(int j=i; j < (length-1); j++)
		{
			data[j] = data[j+1];
		}
		data[length-1] = null;
		return o;
	}

	public void appendAll(Message m)
	{
		// Copies references, so nested messages and byte arrays are shared with m rather than
		// cloned.
		for(int i=0; i < m.length; i++)
		{
			add(m.data[i]);
			length++;
		}
	}

	public void append(Message m)
	{
		add(m);
		length++;
	}

	public void append(String str)
	{
		add(str);
		length++;
	}

	public void append(int i)
	{
		add(new Integer(i));
		length++;
	}

	public void append(Integer i)
	{
		add(i);
		length++;
	}

	public void append(long i)
	{
		add(new Long(i));
		length++;
	}

	public void append(Long i)
	{
		add(i);
		length++;
	}

	public void append(double i)
	{
		add(new Double(i));
		length++;
	}

	public void append(Double i)
	{
		add(i);
		length++;
	}

	public void append(boolean i)
	{
		add(new Boolean(i));
		length++;
	}

	public void append(Boolean i)
	{
		add(i);
		length++;
	}

	public void append(byte[] b)
	{
		add(b);
		length++;
    }

    /**
     * Keeps a reference to the caller's array range without copying it. No typed getter returns
     * such an entry; only getType and toString recognise it.
     */
    public void appendRef_WARNING_NO_GETS(byte[] b, final int off, final int len)
	{
        add(new ByteArrayRef(b, off, len));
        length++;
    }

	class ByteArrayRef
    {
	    byte array[];
    	int off ;
        int len ;

        public ByteArrayRef(byte[] ar, int off, int len)
        {
            this.array = ar;
            this.off = off;
            this.len = len;
        }
    }

	public void append(byte[] b, int off, int len)
	{
		// Copies the range, so later changes to b do not reach the message.
		byte[] bar = new byte[len];
		System.arraycopy(b,off,bar,0,len);
		add(bar);
		length++;
	}

	/**
	 * null and String both report TYPE_STRING. Plain byte arrays and anything unlisted report TYPE_DATA.
	 */
	public int getType(int i)
	{
		Object o = get(i);

		if( o == null ) return TYPE_STRING;
		else if( o instanceof String ) return TYPE_STRING;
		else if( o instanceof Integer ) return TYPE_INT;
		else if( o instanceof Long ) return TYPE_LONG;
		else if( o instanceof Double ) return TYPE_DOUBLE;
		else if( o instanceof Boolean ) return TYPE_BOOLEAN;
		else if( o instanceof Message ) return TYPE_MESSAGE;
		else if( o instanceof ByteArrayRef ) return TYPE_DATA;

		else return TYPE_DATA;
	}

	public Object get(int i)
	{
        // Only the upper bound is checked here; a negative index fails in the array access itself.
        if(i >= length) throw new ArrayIndexOutOfBoundsException("index " + i + " is larger than length " + length);
        return data[i];
	}

	public String getAsString(int i)
	{
		// The typed getters cast directly, so a value of another type throws ClassCastException,
		// and a null throws NullPointerException in the numeric and boolean ones.
		return (String)get(i);
	}

	public int getAsInt(int i)
	{
		return ( (Integer)get(i) ).intValue();
	}

	public double getAsDouble(int i)
	{
		return ( (Double)get(i) ).doubleValue();
	}

	public long getAsLong(int i)
	{
		return ( (Long)get(i) ).longValue();
	}

	public boolean getAsBoolean(int i)
	{
		return ( (Boolean)get(i) ).booleanValue();
	}

	public Object remove(int index)
	{
		Object o = internal_remove(index);
		length--;
		return o;
	}

	public Object pop()
	{
		Object o = internal_remove(length-1);
		length--;
		return o;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType() { return type; }

	public int length() { return length; }

	public boolean equals(Object o)
	{
		if (this == o) return true;
		else if (o instanceof Message)
		{
			// Byte data renders only as its length, so messages whose byte arrays differ only in
			// content compare equal.
			return (toString().equals(o.toString()));
		}
		else return(super.equals(o));
	}

	/**
	 * For example, type 16 holding "a" and 3 renders as Message(16/10)[STR,a][INT,3].
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Message(");
		sb.append(type);
		sb.append("/");
		sb.append(Integer.toHexString(type));
		sb.append(")");

		for(int i=0; i < length; i++)
		{
			Object o = data[i];

			sb.append("[");
			if(o == null)
			{
				sb.append("STR (null)");
			}
			else if( o instanceof String )
			{
				sb.append("STR,"); sb.append(o);
			}
			else if( o instanceof Integer )
			{
				sb.append("INT,"); sb.append(o);
			}
			else if( o instanceof Long )
			{
				sb.append("LONG,"); sb.append(o);
			}
			else if( o instanceof Double )
			{
				sb.append("DOUBLE,"); sb.append(o);
			}
			else if( o instanceof Message )
			{
				sb.append("SUBMSG,"); sb.append(o);
			}
			else if( o instanceof Boolean )
			{
				sb.append("BOOL,"); sb.append(o);
			}
            else if( o instanceof ByteArrayRef )
			{
                ByteArrayRef ref = (ByteArrayRef)o;
                sb.append("DATAREF,"); sb.append(ref.len); sb.append(" bytes");
			}
			else
			{
				sb.append("DATA,"); sb.append( ((byte[])o).length ); sb.append(" bytes");
			}
			sb.append("]");
		}

        if(callstack != null)
        {
            sb.append("CALLSTACK," + callstack.toString());
        }

		return sb.toString();
	}

	public Object clone() { return new Message(this); }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable fwd) throws T
	{
		throw (T)fwd;
	}
}
