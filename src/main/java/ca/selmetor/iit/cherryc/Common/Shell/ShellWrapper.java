/*
 * Runs a public static method of the wrapped class from command-line words: args[0] names the
 * method and the rest are parsed into its parameter types by reflection. run finds the method,
 * checks the argument count, converts each word with parse and invokes it. On an unknown name it
 * lists every public static signature, and on a wrong count it prints the signature it found. On a
 * bad number or a failed call it exits with status 1.
 */
package ca.selmetor.iit.cherryc.Common.Shell;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ShellWrapper
//***********************
{
    Class<?> m_class;

    public ShellWrapper(Class<?> c)
    {
        m_class = c;
    }

    public void run(String[] args)
    //----------------------------
    {
        Method[] allMethods;
        Method methFound = null;

        if (args.length > 0) {
            allMethods = m_class.getDeclaredMethods();
            // If overloads share the name, the last match in getDeclaredMethods order is kept.
            for (Method m : allMethods) {
                if (Modifier.isStatic(m.getModifiers()))
                if (Modifier.isPublic(m.getModifiers()))
                if (m.getName().equals(args[0])) {
                    methFound = m;
                }
            }
        }
        // Also reached with no arguments, which prints the message with an empty name followed by
        // the list.
        if (methFound == null) {
            allMethods = m_class.getDeclaredMethods();
            String sMeth = "";
            if (args.length > 0)
                sMeth = args[0];
            System.out.println("Method " + sMeth + " not found.");
            System.out.println();
            for (Method m : allMethods) {
                if (Modifier.isStatic(m.getModifiers()))
                if (Modifier.isPublic(m.getModifiers()))
                    System.out.println(printMethodSig(m));
            }
            System.exit(1);
            return;
        }

        // The count must match exactly, or for varargs be at least the parameter count: f(int,
        // String...) accepts f 3 a b, but f 3 alone fails and prints the signature.
        if (args.length - 1 == methFound.getParameterTypes().length ||
                args.length - 1 >= methFound.getParameterTypes().length &&
                methFound.isVarArgs()) {
            Class<?>[] rgpTypes = methFound.getParameterTypes();
            Object[] rgoParams = new Object[rgpTypes.length];
            String arg;
            Class<?> pType;
            boolean bCompleted = true;
            for (int i=0; i<rgpTypes.length; ++i) {
                pType = rgpTypes[i];
                // The check above ensures at least rgpTypes.length words follow the name, so
                // args[i+1] exists.
                arg   = args[i+1];

                try
                {
                    if (pType.isArray()) {
                        assert i == (rgpTypes.length-1) : "Expect array to be last param";
                        // An array parameter takes every remaining word: for f 3 a b with i = 1
                        // the array has 4 - 1 - 1 = 2 slots, filled from args[2] and args[3].
                        Object array = Array.newInstance(pType.getComponentType(),args.length - i - 1);
                        for (int j=i; j+1<args.length; ++j)
                            Array.set(array, j-i, parse(args[j+1], pType.getComponentType()));
                        rgoParams[i] = array;
                    }
                    else
                        rgoParams[i] = parse(arg, pType);
                }
                catch (NumberFormatException e)
                {
                    // The loop continues so that every word that fails to convert is reported
                    // before the exit below.
                    System.out.format("Unable to convert %s into %s%n", arg, pType.getName());
                    bCompleted = false;
                }
            }

            if (bCompleted) {
                try
                {
                    // A static method needs no receiver; exceptions thrown by the method arrive
                    // wrapped in InvocationTargetException.
                    methFound.invoke(null /* static */, rgoParams);
                } catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                    System.exit(1);
                } catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                    System.exit(1);
                } catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                    System.exit(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
            else {
                System.exit(1);
            }
        }
        else {
            System.out.println(printMethodSig(methFound));
            System.exit(1);
        }
    }

    private String printMethodSig(Method m)
    //-------------------------------------
    {
        StringBuilder sb = new StringBuilder();

        sb.append(m.getName());
        sb.append("(");
        Class<?>[] pType = m.getParameterTypes();
        boolean bFirst = true;
        for (int i=0; i<pType.length; ++i) {
            if (bFirst)
                bFirst = false;
            else
                sb.append(", ");
            // Prints simple type names, so java.lang.String shows as String; a primitive such as
            // int has no dot and prints as is.
            int iLastDot = pType[i].getName().lastIndexOf('.');
            if (iLastDot == -1)
                sb.append(pType[i].getName());
            else
                sb.append(pType[i].getName().substring(iLastDot+1));
        }
        sb.append(")");
        return sb.toString();
    }

    private Object parse(String arg, Class<?> pType) throws NumberFormatException
    //--------------------------------------------------------------------------------
    {
        // Conversion goes by the parameter's type name; boolean never fails, since parseBoolean
        // gives false for any text other than true, ignoring case.
        if (pType.getName() == "boolean")
            return Boolean.parseBoolean(arg);
        else if (pType.getName() == "char")
            throw new AssertionError("Char not supported");
        else if (pType.getName() == "int") {
            return Integer.parseInt(arg);
        }
        else if (pType.getName() == "short") {
            return Short.parseShort(arg);
        }
        else if (pType.getName() == "long") {
            return Long.parseLong(arg);
        }
        else if (pType.getName() == "double") {
            return Double.parseDouble(arg);
        }
        else if (pType.getName() == "float") {
            return Float.parseFloat(arg);
        }
        else if (pType.isEnum()) {
            // An enum word must equal a constant's toString exactly, including case.
            for (int i=0; i<pType.getEnumConstants().length; ++i) {
                if (arg.equals(pType.getEnumConstants()[i].toString()))
                    return pType.getEnumConstants()[i];
            }
            throw new AssertionError("Could not match enum to string");
        }
        else if (pType.getName() == "java.lang.String"){
            return arg;
        }
        else
            throw new AssertionError("Arg type not supported");
    }
}
