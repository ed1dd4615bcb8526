/*
 * Defines a closed set of integer-backed input-type constants, each pairing a name with one of the
 * values 0 to 8. Its static lookups pass InputType.class to the inherited IntEnum helpers. The
 * private constructor keeps the nine instances below as the only ones.
 */
package com.dornemex.eas.base.multiapprove;

import com.dornemex.util.enums.IntEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InputType extends IntEnum
{
	public static final int MSG_CENTER_VALUE = 0;
	public static final int PROC_CENTER_VALUE = 1;
	public static final int PROC_ASSIST_VALUE = 2;
	public static final int SMS_VALUE = 3;
	public static final int FI_SHARE_VALUE = 4;
	public static final int AUTO_VALUE = 5;
	public static final int DEADLINE_VALUE = 6;
	public static final int OTHER_VALUE = 7;
	public static final int EMAIL_VALUE = 8;
	/**
	 * Each instance is built from its matching _VALUE constant, for example SMS from 3, so adding
	 * a type needs both a new value and a new instance.
	 */
	public static final InputType MSG_CENTER = new InputType("MSG_CENTER", MSG_CENTER_VALUE);

	public static final InputType PROC_CENTER = new InputType("PROC_CENTER", PROC_CENTER_VALUE);

	public static final InputType PROC_ASSIST = new InputType("PROC_ASSIST", PROC_ASSIST_VALUE);

	public static final InputType SMS = new InputType("SMS", SMS_VALUE);

	public static final InputType FI_SHARE = new InputType("FI_SHARE", FI_SHARE_VALUE);

	public static final InputType AUTO = new InputType("AUTO", AUTO_VALUE);

	public static final InputType DEADLINE = new InputType("DEADLINE", DEADLINE_VALUE);

	public static final InputType OTHER = new InputType("OTHER", OTHER_VALUE);

	public static final InputType EMAIL = new InputType("EMAIL", EMAIL_VALUE);

	private InputType(String name, int inputType)
	{
		super(name, inputType);
	}

	/**
	 * The String and int overloads both cast the inherited lookup's result to InputType.
	 */
	public static InputType getEnum(String inputType)
	{
		return (InputType)getEnum(InputType.class, inputType);
	}

	public static InputType getEnum(int inputType)
	{
		return (InputType)getEnum(InputType.class, inputType);
	}

	/**
	 * These three methods pass InputType.class so the inherited helpers work on this type's
	 * constants.
	 */
	public static Map getEnumMap()
	{
		return getEnumMap(InputType.class);
	}

	public static List getEnumList()
	{
		return getEnumList(InputType.class);
	}

	public static Iterator iterator()
	{
		return iterator(InputType.class);
	}
}
