/*
 * Static reflection helpers: finding classes of a package on the system class path, gathering
 * declared fields up the class hierarchy, creating an instance through a public no-argument
 * constructor, reading the element types of array and collection fields, and looking up a method
 * under several candidate names. getArrayOrCollectionType relies on
 * getGenericParameterizedTypeArguments for collection fields.
 */
package com.ralravia.automate.utils.general;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class ReflectionUtils
{
    public static List<Class<?>> getClassesForPackage(String packageName, Class<?> superClazz) throws IOException, URISyntaxException
    {
        String packagePathName = packageName.replace('.', '/');
        // Package "a.b" becomes the resource path "a/b"; requireNonNull throws
        // NullPointerException when the system class loader has no such resource.
        URI packageUri = Objects.requireNonNull(ClassLoader.getSystemClassLoader().getResource(packagePathName)).toURI();
        ArrayList<Class<?>> classes = new ArrayList<>();
        FileSystem fileSystem = null;
        try
        {
            Path rootPath;
            // A package inside a jar gives a "jar:" URI, which needs a zip file system. An already
            // open one is reused; otherwise one is opened here and closed in the finally block.
            if (packageUri.toString().startsWith("jar:"))
            {
                try
                {
                    rootPath = FileSystems.getFileSystem(packageUri).getPath(packagePathName);
                }
                catch (final FileSystemNotFoundException e)
                {
                    fileSystem = FileSystems.newFileSystem(packageUri, Collections.emptyMap());
                    rootPath = fileSystem.getPath(packagePathName);
                }
            }
            else
            {
                rootPath = Paths.get(packageUri);
            }

            String extension = ".class";
            try (Stream<Path> allPaths = Files.walk(rootPath))
            {
                allPaths.filter(candidate -> Files.isRegularFile(candidate))
                        .forEach(file -> {
                            try
                            {
                                // For example, ".../classes/a/b/C.class" becomes
                                // "....classes.a.b.C.class"; cutting from the package name and
                                // dropping ".class" gives "a.b.C". A path without the package name
                                // makes substring throw StringIndexOutOfBoundsException, and that
                                // file is skipped.
                                String path = file.toString().replace("/", ".").replace("\\", ".");
                                final String name = path.substring(path.indexOf(packageName), path.length() - extension.length());
                                // Class.forName initializes each class it loads, so static
                                // initializers of every class found here run.
                                final Class<?> clazz = Class.forName(name);
                                // A null superClazz keeps every class; otherwise superClazz itself
                                // and its subtypes are kept.
                                if (superClazz == null || superClazz.isAssignableFrom(clazz))
                                    classes.add(clazz);

                            }
                            catch (ClassNotFoundException | StringIndexOutOfBoundsException | NoClassDefFoundError ignored)
                            {
                            }
                        });
            }
        }
        finally
        {
            if (fileSystem != null)
            {
                fileSystem.close();
            }
        }
        return classes;
    }

    public static List<Field> getAllDeclaredFields(Class<?> clazz, boolean includeSuperClassFields)
    {
        List<Field> fields = new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));
        if (includeSuperClassFields)
        {
            Class<?> parentClazz = clazz;
            // Walks up to Object, which is excluded, so the subclass's fields come first and the
            // furthest ancestor's last, including private and static fields.
            while ((parentClazz = parentClazz.getSuperclass()) != null && !parentClazz.equals(Object.class))
            {
                fields.addAll(Arrays.asList(parentClazz.getDeclaredFields()));
            }
        }

        return fields;
    }

    /**
     * Only public constructors are tried. Returns null when none takes zero arguments, and
     * anything a constructor throws arrives wrapped in InvocationTargetException.
     */
    public static <T> T initializeDefaultClassInstance(Class<T> clazz) throws IllegalAccessException, InvocationTargetException, InstantiationException
    {
        for(Constructor<?> constructor : clazz.getConstructors())
        {
            if(constructor.getParameterTypes().length == 0)
            {
                final Object defaultInstance = constructor.newInstance();
                if(clazz.isInstance(defaultInstance))
                {
                    return clazz.cast(defaultInstance);
                }
            }
        }

        return null;
    }

    /**
     * Returns {String} for a List<String> field, two types for a Map<K,V> field, and the field's
     * own type for a non-generic field.
     */
    public static Type[] getGenericParameterizedTypeArguments(Field field) {
        Type genericType = field.getGenericType();
        if(genericType instanceof ParameterizedType) {
            return ((ParameterizedType)genericType).getActualTypeArguments();
        } else {
            return new Type[] {genericType};
        }
    }

    /**
     * Returns String for a String[] or List<String> field and null for other types. The cast fails
     * with ClassCastException when the collection's type argument is itself parameterized or a
     * wildcard.
     */
    public static Class<?> getArrayOrCollectionType(Class<?> clazz, Field field) {
        if(clazz.isArray()) {
            return clazz.getComponentType();
        }
        if(Collection.class.isAssignableFrom(clazz)) {
            return (Class<?>) getGenericParameterizedTypeArguments(field)[0];
        }
        return null;
    }

    /**
     * Tries the names in order and returns the first public method, inherited ones included, with
     * exactly these parameter types. When no name matches, the NoSuchMethodException for the last
     * name is thrown, and when no names are given, the result is null.
     */
    public static Method tryGetMethod(Class<?> clazz, Class<?>[] parameterTypes, String... methods) throws NoSuchMethodException
    {
        for (int i = 0; i < methods.length; i++)
        {
            try
            {
                return clazz.getMethod(methods[i], parameterTypes);
            }
            catch (NoSuchMethodException e)
            {
                if (i == methods.length - 1)
                {
                    throw e;
                }
            }
        }
        return null;
    }
}
