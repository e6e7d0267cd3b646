package com.sysavio.workflow.sanmanager.entities;

/**
 * Enum for Drive Capacity Units, i.e. bytes, kilobytes, megabytes, etc.
 * 
 */
public enum DriveCapacityUnit {

    /**
     * Declaration order matters. Each constant's ordinal is the power of 1024 used to convert it,
     * so BYTE must stay first and the units must ascend. Inserting or reordering constants changes
     * every conversion.
     */
    BYTE, KILOBYTE, MEGABYTE, GIGABYTE, TERABYTE;
    
    /**
     * This is a binary base. One KILOBYTE is 1024 bytes, and one MEGABYTE is 1024^2 = 1,048,576
     * bytes.
     */
    private static final double UNIT_CONVERSION_BASE = 1024.0;
    
    /**
     * Converts the given value by multiplying it by the UNIT_CONVERSION_BASE to the power
     * of offset which identifies which DriveCapacityUnit is to be converted to.
     * IE: If the BYTE constant is passed, this method will convert to Bytes.  If the BYTE
     * constant was passed, the offset would be 0 and UNIT_CONVERSION_BASE would be raised
     * to the 0 power.
     * 
     * @param capacity The Capacity that is currently expressed in the unit that
     *                 is being converted from.
     *     
     * @param unit The DriveCapacityUnit that the capacity was expected in, i.e., the
     *             capacity which needs to be converted.
     *             
     * @param target The DriveCapacityUnit that the capacity is to be converted to.
     *               
     * @return The capacity converted to the target expected.
     */
    public static double convert(final double capacity, final DriveCapacityUnit unit,
                                 final DriveCapacityUnit target) {
        if (unit == null) {
            String message = "The DriveCapacityUnit for the capacity to convert cannot be null.";
            throw new IllegalArgumentException(message);
        }
        if (target == null) {
            String message = "The DriveCapacityUnit to convert the capacity to cannot be null.";
            throw new IllegalArgumentException(message);
        }
        // Zero is accepted and converts to zero in any unit.
        if (capacity < 0) {
            String message = "The Capacity value to convert cannot be negative.";
            throw new IllegalArgumentException(message);
        }
        
        // Every other pair goes through bytes. For example, 2 GIGABYTE to MEGABYTE is 2 * 1024^3 =
        // 2,147,483,648 bytes, and dividing by 1024^2 gives 2048.
        if (unit == target) {
            // No conversion is necessary, just return the given capacity
            return capacity;
        }
        
        // Convert to bytes
        double byteCapacity = convertToBytes(capacity, unit);
        
        // Convert from bytes to the target unit
        return convertFromBytes(byteCapacity, target);
    }
    
    /**
     * Determines the best capacity unit to display the given number of bytes in.  IE: If
     * 4096 was passed, DriveCapacityUnit.KILOBYTE would be the most suitable unit, while
     * 1048576 would require DriveCapacityUnit.MEGABYTE and 54 requires DriveCapacityUnit.BYTE.
     * 
     * @param byteCount The amount of byte data to interpret.     
     * @return The DriveCapacityUnit which is best suited to display the data in.
     */
    public static DriveCapacityUnit getBestDisplayUnit(final long byteCount) {
        // BYTE is the fallback for anything under 1024 bytes. That includes zero and negative
        // counts, whose quotients are never above 0.
        DriveCapacityUnit unit = DriveCapacityUnit.BYTE;
        
        // The largest unit is tried first, so the first nonzero quotient picks the biggest unit
        // that holds at least one whole unit. For example, 4096 / 1024 = 4 gives KILOBYTE, while
        // 1023 falls through to BYTE. 1024^4 = 1,099,511,627,776 is exact as a double, so the long
        // cast loses nothing.
        long divResult = byteCount / (long)Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                    DriveCapacityUnit.TERABYTE.ordinal());
        if (divResult > 0) {
            unit = DriveCapacityUnit.TERABYTE;
        } else {
            divResult = byteCount / (long)Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                   DriveCapacityUnit.GIGABYTE.ordinal());
            if (divResult > 0) {
                unit = DriveCapacityUnit.GIGABYTE;
            } else {
                divResult = byteCount / (long)Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                       DriveCapacityUnit.MEGABYTE.ordinal());
                if (divResult > 0) {
                    unit = DriveCapacityUnit.MEGABYTE;
                } else {
                    divResult = byteCount / (long)Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                           DriveCapacityUnit.KILOBYTE.ordinal());
                    if (divResult > 0) {
                        unit = DriveCapacityUnit.KILOBYTE;
                    }                    
                }                
            }
        }
        
        // Return the best display DriveCapacityUnit found
        return unit;
    }
    
    /**
     * Converts the given capacity value, which is expressed in the given DriveCapacityUnit to
     * the number of bytes.
     * @param capacity Capacity value in the given DriveCapacityUnit.
     * @param unit The DriveCapacityUnit that the capacity value is expressed in.
     * @return The capacity converted to bytes.
     */
    private static double convertToBytes(final double capacity,
                                         final DriveCapacityUnit unit) {
        double convertedCapacity = capacity;
        
        // BYTE reaches the default case and is returned unchanged, matching 1024^0 = 1.
        switch (unit) {
            case KILOBYTE:
                convertedCapacity = capacity * Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.KILOBYTE.ordinal());
                break;
            case MEGABYTE:
                convertedCapacity = capacity * Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.MEGABYTE.ordinal());
                break;
            case GIGABYTE:
                convertedCapacity = capacity * Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.GIGABYTE.ordinal());
                break;
            case TERABYTE:
                convertedCapacity = capacity * Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.TERABYTE.ordinal());
                break;
            default:
                break;
        }
        
        return convertedCapacity;
    }
    
    /**
     * Converts the given capacity value, which is expressed in bytes to the number of
     * the target DriveCapacityUnit.
     * @param capacity Capacity value in bytes.
     * @param target DriveCapacityUnit that the capacity value needs to be converted to.
     * @return The given capacity value converted to the target DriveCapacityUnit.
     */
    private static double convertFromBytes(final double capacity, 
                                           final DriveCapacityUnit target) {
        double convertedCapacity = capacity;
        
        // BYTE reaches the default case and is returned unchanged, matching 1024^0 = 1.
        switch (target) {
            case KILOBYTE:
                convertedCapacity = capacity / Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.KILOBYTE.ordinal());
                break;
            case MEGABYTE:
                convertedCapacity = capacity / Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.MEGABYTE.ordinal());
                break;
            case GIGABYTE:
                convertedCapacity = capacity / Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.GIGABYTE.ordinal());
                break;
            case TERABYTE:
                convertedCapacity = capacity / Math.pow(DriveCapacityUnit.UNIT_CONVERSION_BASE,
                                                        DriveCapacityUnit.TERABYTE.ordinal());
                break;
            default:
                break;
        }
        
        return convertedCapacity;
    }


	/**
	 * Returns the short symbol, such as "KB". Use name() rather than this value wherever valueOf
	 * must read the text back.
	 */
	@Override
	public String toString() {
		String displayValue = null;
		switch (this) {
		case BYTE:
			displayValue = "B";
			break;
			
		case KILOBYTE:
			displayValue = "KB";
			break;
			
		case MEGABYTE:
			displayValue = "MB";
			break;
			
		case GIGABYTE:
			displayValue = "GB";
			break;
			
		case TERABYTE:
			displayValue = "TB";
			break;

		default:
			break;
		}
		return displayValue;
	}
}
