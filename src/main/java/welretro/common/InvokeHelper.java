package welretro.common;

import android.graphics.Rect;

import java.lang.reflect.Method;

/**
 * Reflection helpers for methods and fields that exist only on some devices or API levels.
 * A method is found by name and argument count; boxed arguments fit primitive parameters and
 * null fits any object parameter.
 */
public class InvokeHelper {

	public static int getSDKVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * True when the class of o (or o itself, when it is a Class) has a public method of that name.
	 */
	public static boolean IsMethodExist(Object o, String strName)
	{
		if (o == null)
			return false;
		Class<?> cClass = (o instanceof Class) ? (Class<?>)o : o.getClass();
		for (Method cMethod : cClass.getMethods())
			if (cMethod.getName().equals(strName))
				return true;
		return false;
	}

	/**
	 * Null when the object has no such method, as older and newer APIs differ; what the method
	 * itself throws is passed on.
	 */
	public static Object InvokeMethod(Object o, String strName, Object... args) throws Exception
	{
		Method cMethod = FindMethod(o.getClass(), strName, args);
		return cMethod == null ? null : cMethod.invoke(o, args);
	}

	/**
	 * Like InvokeMethod, but any failure, a null target among them, gives null.
	 */
	public static Object InvokeMethodFast(Object o, String strName, Object... args)
	{
		try
		{
			return InvokeMethod(o, strName, args);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Object InvokeStaticMethod(Class<?> cClass, String strName, Object... args) throws Exception
	{
		Method cMethod = FindMethod(cClass, strName, args);
		return cMethod == null ? null : cMethod.invoke(null, args);
	}

	/**
	 * Builds a camera metering or focus area (android.hardware.Camera$Area), or null.
	 */
	public static Object CreateCameraArea(String strClassName, Rect cRect, int nWeight)
	{
		try
		{
			return Class.forName(strClassName).getConstructor(Rect.class, int.class).newInstance(cRect, nWeight);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The int value of a public field, or 0 when it cannot be read.
	 */
	public static int GetFieldIntValue(Object o, String strName)
	{
		try
		{
			return o.getClass().getField(strName).getInt(o);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static Object GetStaticFieldValue(Class<?> cClass, String strName)
	{
		try
		{
			return cClass.getField(strName).get(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Method FindMethod(Class<?> cClass, String strName, Object[] args)
	{
		for (Method cMethod : cClass.getMethods())
			if (cMethod.getName().equals(strName) && IsFit(cMethod.getParameterTypes(), args))
				return cMethod;
		return null;
	}

	private static final String PRIMITIVES = "BSCIJFD";

	private static boolean IsFit(Class<?>[] cArTypes, Object[] args)
	{
		if (cArTypes.length != args.length)
			return false;
		for (int n = 0; n < args.length; n++)
		{
			Class<?> cType = cArTypes[n];
			if (args[n] == null)
			{
				if (cType.isPrimitive())
					return false;
			}
			else if (cType.isPrimitive())
			{
				// Unboxing followed by widening, as Method.invoke does it.
				if (cType == boolean.class)
				{
					if (!(args[n] instanceof Boolean))
						return false;
				}
				else
				{
					int nArg = PRIMITIVES.indexOf(Code(args[n].getClass()));
					int nParam = PRIMITIVES.indexOf(Code(cType));
					if (nArg < 0 || nArg > nParam || (nParam == 2 && nArg != 2))
						return false;
				}
			}
			else if (!cType.isInstance(args[n]))
				return false;
		}
		return true;
	}

	private static char Code(Class<?> cClass)
	{
		if (cClass == Byte.class || cClass == byte.class) return 'B';
		if (cClass == Short.class || cClass == short.class) return 'S';
		if (cClass == Character.class || cClass == char.class) return 'C';
		if (cClass == Integer.class || cClass == int.class) return 'I';
		if (cClass == Long.class || cClass == long.class) return 'J';
		if (cClass == Float.class || cClass == float.class) return 'F';
		if (cClass == Double.class || cClass == double.class) return 'D';
		return '?';
	}
}
