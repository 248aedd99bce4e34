package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * An exception carrying a Kerberos error code and, where available, 
 * the KRB-ERROR received from the KDC.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 2128533996461728859L;

    /**
     * The error code returned by the KDC
     */
    private int returnCode;

	/**
	 * The message describing the error condition
	 */
	private String message;
	
	/**
	 * The details of the error condition
	 */
	private KRBError krbError = null;

	private String className;

    /**
     * Creates an internationalised object with a class and returncode
     * @param c the name of the class which reported this exception
     * @param returnCode
     */
    protected KrbException(String c, int returnCode) {
        this(returnCode);
        if(c!=null){ 
			  className = c;	
		  }
    }

    protected KrbException(String c, String s, Object propertyParams[])
	{
		this(s, propertyParams);
		if(c!=null){ 
			  className = c;	
		  }
	}

    protected KrbException(String c, int returnCode, String s, Object propertyParams[])
	{
		this(returnCode, s, propertyParams);
		if(c!=null){ 
			  className = c;	
		  }
	}

    protected KrbException(String c, String s, boolean raw)
	{
		this(s, raw);
		if(c!=null){ 
			  className = c;	
		  }
	}

	public KrbException(String s, Object propertyParams[])
    {
		className = messages[3];
        if(s != null)
        {
            PropertyResource propertyresource = PropertyResource.getExceptionInstance();
            if(propertyParams != null)
                message = propertyresource.getFormattedString(s, propertyParams);
            else
                message = propertyresource.getString(s);
        }
    }

    public KrbException(int returnCode)
    {
		className = messages[5];
        this.returnCode = returnCode;
        message = errorMessage(returnCode);
    }

    /**
     * Creates an exception based on the given KRB-ERROR.
     * 
     * @param returnCode the error code.
     * @param e error message from the KDC.
     */
    public KrbException(int returnCode , KRBError e)
    {
		className = messages[1];
        this.returnCode = returnCode;
        message = errorMessage(returnCode);
        krbError = e;
    }

    public KrbException(int returnCode, String s, Object propertyParams[])
    {
        this(s, propertyParams);
        this.returnCode = returnCode;
    }

    public KrbException(int returnCode, String message, boolean raw)
    {
		className = messages[2];
        if(raw)
            this.message = message;
        else
            this.message = PropertyResource.getExceptionInstance().getString(message);
        this.returnCode = returnCode;
    }

	public KrbException(String message, boolean raw)
    {
		className = messages[4];
        if(raw)
            this.message = message;
        else
            this.message = PropertyResource.getExceptionInstance().getString(message);
    }

    public KrbException(String message, Object propertyParams[], I18NResource resource)
    {
		className = messages[0];
        if(message != null && resource != null)
        {
            if(propertyParams != null)
                this.message = resource.getFormattedString(message, propertyParams);
            else
                this.message = resource.getString(message);
        }
    }

    public KrbException(int returnCode, String message, Object propertyParams[], I18NResource resource)
    {
        this(message, propertyParams, resource);
        this.returnCode = returnCode;
    }

    protected KrbException(String c, int returnCode, String s)
    {
        this(returnCode);
        if(c!=null){ 
			  className = c;	
		  }
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(message);
        stringbuffer.append(" ");
        stringbuffer.append(s);

        message = stringbuffer.toString();
        this.returnCode = returnCode;
    }

    public KrbException(Throwable throwable)
    {
        super(throwable);
		className = messages[8];
    }

    /**
     * Returns the error code.
     * 
     * @return the error code.
     */
    public int returnCode()
    {
        return returnCode;
    }

    public String returnCodeMessage()
    {
        return errorMessage(returnCode);
    }

    /**
     * Returns the message of the error code.
     * If the code has no message, null is returned.
     * @param errorCode the KRB error code
     */
    public static String errorMessage(int errorCode)
    {
        PropertyResource propertyresource = PropertyResource.getExceptionInstance();
        String s = Krb5.getErrorMessageKey(errorCode);

        if(s != null)
            return propertyresource.getString(s);
        else
            return null;
    }

    /**
     * Prints the exception in string format.
     */
    public String toString()
    {
        PropertyResource propertyresource = PropertyResource.getGeneralInstance();
        
        if(message != null)
            return propertyresource.getFormattedString(messages[7], (new Object[] {
                className, new Integer(returnCode), message
            }));
        else
            return propertyresource.getFormattedString(messages[6], new Object[] {
                    className, new Integer(returnCode)
                });
    }

    /**
     * Gets the detail message of this Exception.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Gets the detail of the error message from KDC. 
     * 
     * @return a KRBError instance if the message from KDC
     * is a KRB-ERROR. Otherwise returns null.
     */
    public KRBError getError()
    {
        return krbError;
    }

    /**
     * Returns a hashcode for this KrbException.
     *
     * @return a hashcode for this KrbException.
     */
    public int hashCode()
    {
    	int result = 17;
    	result = 37 * result + returnCode;
    	if(krbError != null) result = 37 * result + krbError.hashCode();
    	return result;
    }

    /**
     * Compares the specified object with this exception. The two are
     * the same if they are of the class KrbException, they have same
     * return code, and pointing to two internal.KRBError object which are
     * equal. Two <code>null</code> pointers are also considered equal.
     *
     * @param obj the object to compare with this KrbException.
     * @return true if the objects are the same; false otherwise.
     */
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof KrbException))
            return false;
        KrbException k = (KrbException)obj;
        if(this.returnCode != k.returnCode)
        	return false;
        if(krbError == null)
        	return k.krbError == null;
        else
        	return krbError.equals(k.krbError);
    }
    
	private static final String[] messages;

	static {
		String[] masked = { "", "", "", "", "", "", "", "", "" };
		messages = new String[masked.length];
		for (int i = 0; i < masked.length; i++) {
			char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
					case 0:
						mask = 40;
						break;
					case 1:
						mask = 98;
						break;
					case 2:
						mask = 96;
						break;
					case 3:
						mask = 50;
						break;
					default:
						mask = 40;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			messages[i] = new String(chars).intern();
		}
	}

}
