package com.sysavio.workflow.sanmanager.entities;

/**
 * A representation of the unit for specifying the capacity of a drive.
 * 
 */
public enum DriveCapacityUnit
{
	/** A byte representation. */
	BYTE,

	/** A Kilobyte representation. */
	KILOBYTE,

	/** A Megabyte representation. */
	MEGABYTE,

	/** A Gigabyte representation. */
	GIGABYTE,

	/** A Terabyte representation. */
	TERABYTE;

	/** The base value used when converting between binary units (1024). */
	private static final double UNIT_CONVERSION_BASE = 1024.0;

	/**
	 * Get the string representation of the drive capacity unit.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Every current constant has a case below. A new constant added without a case would make
		// this return null.
		String displayValue = null;

		switch (this)
		{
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
		}

		return displayValue;
	}

	/**
	 * Converts the provided capacity from the unit and value provided to the
	 * unit and value returned. Currently the values are still only specified in
	 * binary format (1024).
	 * <p>
	 * For example, if the capacity parameter is specified as 100MB and the unit
	 * is specified as MEGABYTE, and the newUnit is specified as GIGABYTE then
	 * the result returned will be 0.0977 which is what 100MB would be if
	 * specified as GB.
	 * </p>
	 * 
	 * @param capacity
	 *            The capacity value of the unit.
	 * @param unit
	 *            The capacity unit that the capacity parameter is in.
	 * @param newUnit
	 *            The new unit to specify the capacity.
	 * @return The new capacity value using the new unit specified.
	 */
	public static double convert(double capacity, DriveCapacityUnit unit,
			DriveCapacityUnit newUnit)
	{
		if (unit == null)
		{
			String message = "The DriveCapacityUnit for the capacity to convert cannot be null.";
			throw new IllegalArgumentException(message);
		}

		if (newUnit == null)
		{
			String message = "The DriveCapacityUnit to convert the capacity to cannot be null.";
			throw new IllegalArgumentException(message);
		}

		// Negative capacities are rejected here. SANDrive.setCapacity clamps to zero before
		// calling so that it never reaches this exception.
		if (capacity < 0.0)
		{
			String message = "The Capacity value to convert cannot be negative.";
			throw new IllegalArgumentException(message);
		}

		// Returning the input unchanged avoids the multiply-then-divide round trip through bytes,
		// so values in the same unit come back bit-for-bit identical.
		if (unit == newUnit)
		{
			return capacity;
		}

		// Every conversion goes through bytes, e.g. 100 MB * 1024^2 = 104,857,600 bytes, then /
		// 1024^3 = 0.0977 GB.
		double byteCapacity = convertToBytes(capacity, unit);
		return convertFromBytes(byteCapacity, newUnit);
	}

	/**
	 * Get the best unit to display the byte count by providing the byteCount.
	 * 
	 * @param byteCount
	 *            The byte count.
	 * @return The best unit to display the byte count.
	 */
	public static DriveCapacityUnit getBestDisplayUnit(long byteCount)
	{
		DriveCapacityUnit unit = DriveCapacityUnit.BYTE;

		// 1024^4 is exactly representable as a double, so the long cast gives 1,099,511,627,776.
		// Each threshold is inclusive: 1024 bytes gives KILOBYTE and 1023 gives BYTE. Zero or
		// negative counts fall through to BYTE.
		long divResult = (byteCount / (long) Math.pow(UNIT_CONVERSION_BASE, 4.0));

		if (divResult > 0)
		{
			unit = DriveCapacityUnit.TERABYTE;
		}
		else
		{
			divResult = (byteCount / (long) Math.pow(UNIT_CONVERSION_BASE, 3.0));

			if (divResult > 0)
			{
				unit = DriveCapacityUnit.GIGABYTE;
			}
			else
			{
				divResult = (byteCount / (long) Math.pow(UNIT_CONVERSION_BASE, 2.0));

				if (divResult > 0)
				{
					unit = DriveCapacityUnit.MEGABYTE;
				}
				else
				{
					divResult = (byteCount / (long) Math.pow(UNIT_CONVERSION_BASE, 1.0));

					if (divResult > 0)
					{
						unit = DriveCapacityUnit.KILOBYTE;
					}
				}
			}
		}

		return unit;
	}

	/**
	 * Convert the capacity provided to bytes.
	 * 
	 * @param capacity
	 *            The capacity value.
	 * @param unit
	 *            The capacity value unit.
	 * @return The capacity value in bytes.
	 */
	private static double convertToBytes(double capacity,
			DriveCapacityUnit unit)
	{
		double convertedCapacity = capacity;

		// BYTE has no case, so a byte value passes through unscaled.
		switch (unit)
		{
			case TERABYTE:
				convertedCapacity *= Math.pow(UNIT_CONVERSION_BASE, 4.0);
				break;

			case GIGABYTE:
				convertedCapacity *= Math.pow(UNIT_CONVERSION_BASE, 3.0);
				break;

			case MEGABYTE:
				convertedCapacity *= Math.pow(UNIT_CONVERSION_BASE, 2.0);
				break;

			case KILOBYTE:
				convertedCapacity *= Math.pow(UNIT_CONVERSION_BASE, 1.0);
				break;
		}

		return convertedCapacity;
	}

	/**
	 * Convert the capacity provided from bytes to another unit.
	 * 
	 * @param capacity
	 *            The capacity value in bytes.
	 * @param newUnit
	 *            The new unit.
	 * @return The capacity value in the new unit.
	 */
	private static double convertFromBytes(double capacity,
			DriveCapacityUnit newUnit)
	{
		double convertedCapacity = capacity;

		// BYTE has no case here either, so the byte value is returned as is.
		switch (newUnit)
		{
			case TERABYTE:
				convertedCapacity /= Math.pow(UNIT_CONVERSION_BASE, 4.0);
				break;

			case GIGABYTE:
				convertedCapacity /= Math.pow(UNIT_CONVERSION_BASE, 3.0);
				break;

			case MEGABYTE:
				convertedCapacity /= Math.pow(UNIT_CONVERSION_BASE, 2.0);
				break;

			case KILOBYTE:
				convertedCapacity /= Math.pow(UNIT_CONVERSION_BASE, 1.0);
				break;
		}

		return convertedCapacity;
	}
}
