package com.sysavio.workflow.util;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.TypeConversionException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Singleton DataTypeConverter is a utility class to convert Variable data to a given Datatype.
 *
 */
public class DatatypeConverter {

	/**
	 * The singleton DatatypeConverter object.
	 */
    private static DatatypeConverter instance = null;
    
    /**
     * Lock used to synchronize thread access to the singleton DatatypeConverter object.
     */
    private static final Lock lock = new ReentrantLock();

	/**
	 * Format ID of the DateFormat used in conversion.
	 */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * DateFormat object used for conversion to DATE datatype.
     */
    private DateFormat dateformat = new SimpleDateFormat(DATE_FORMAT);

    /**
     * Class Constructor.
     */
    private DatatypeConverter() {
    }

    /**
     * Get the singleton DatatypeConverter object.
     * @return The DatatypeConverter object.
     */
    public static DatatypeConverter getInstance() {
        // Lock the singleton reference
        lock.lock();

        // The same lock guards both singleton creation and the shared date parser in convert.
        try {
            // If the singleton reference is null then
            // create a new instance
            if (instance == null) {
                instance = new DatatypeConverter();
            }
        } finally {
            // Unlock the singleton reference
            lock.unlock();
        }

        return instance;
    }
    
    /**
     * Coverts the data to the given Datatype.
     * @param input Input data to convert.
     * @param type Datatype to be converted to.
     * @return The data converted to the given Datatype.
     * @throws TypeConversionException
     */
    public Object convert(Object input, Datatype type) throws TypeConversionException{
    	if (input == null) {
    		throw new IllegalArgumentException("Input cannot be null");
    	}
    	
    	// Any type other than INT, BOOLEAN or DATE falls to the default case and returns
    	// input.toString().
    	Object ret = input.toString();
    	
    	try {
	        switch (type) {
	    	    case INT:
	    	    	ret = Integer.valueOf(input.toString());
	    	    	break;
	    	    case BOOLEAN:
	    	        // This never throws. Anything other than "true" in any case yields false.
	    	        ret = Boolean.valueOf(input.toString());
	    	    	break;
	    	    case DATE:
	    	        // SimpleDateFormat keeps mutable parse state and is not thread-safe, so parses
	    	        // are serialized on the shared lock.
	    	        lock.lock();
	                
	    	        try {
	    	        	// Expects yyyy-MM-dd. DateFormat.parse reads from the start and may ignore
	    	        	// trailing text after the date.
	    	        	ret = dateformat.parse(input.toString());
	                } finally {
	                	// Unlock the dateformat object after the use by current thread
	                	lock.unlock();
	                }
	    	    	break;
	    	    default:
	    	    	break;
	        }
    	} catch (Exception e) {
    		// Wraps every failure, such as NumberFormatException for INT. A null type also lands
    		// here, as the NullPointerException the enum switch throws.
    		throw new TypeConversionException("Failed to convert " + input + " to type " + type, e);
    	}
        
    	return ret;
    }    
}
