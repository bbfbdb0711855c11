/*
 * Reflection helpers that find fields and methods by searching a class and then its superclasses,
 * and that read or write field values whatever their access modifiers. A search stops at the first
 * class that declares the member, so a subclass member hides one with the same name higher up.
 * Reaching the top of the hierarchy throws a new exception with no message. The value getter and
 * setter both build on getDeclaredField.
 */
package app.util;

import com.solnenix.jalvazo.utils.gson.GsonVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;

public abstract class ReflectionUtils {

  /**
   * Compares fields by versions using {@link GsonVersion} annotation.
   */
  private final static Comparator<? super Field> fieldOrderComparator = new Comparator<Field>() {

    int compareFields(Field field1, Field field2) {
      GsonVersion ver1 = field1.getAnnotation(GsonVersion.class);
      GsonVersion ver2 = field2.getAnnotation(GsonVersion.class);

      if(ver1 == null && ver2 == null) {
        return 1;
      }

      if(ver1 == null) {
        return 1;
      }

      if(ver2 == null) {
        return -1;
      }

      // Versioned fields sort in ascending version order; for example, 2 against 5 gives -3.
      // Fields without a version sort after versioned ones.
      return ver1.value() - ver2.value();
    }

    @Override
    public int compare(Field field1, Field field2) {
      return compareFields(field1, field2);
    }
  };

  public static Field getDeclaredField(Class beanClass, String name) throws NoSuchFieldException {
    while(true) {
      try {
        // Class.getDeclaredField only sees fields declared on that exact class, so the loop climbs
        // through getSuperclass.
        return beanClass.getDeclaredField(name);
      } catch(NoSuchFieldException ex) {
        beanClass = beanClass.getSuperclass();
        if(beanClass == null) {
          throw new NoSuchFieldException();
        }
      }
    }
  }

  /**
   * Finds a field by a particular name, either using java naming (e.g. some_field) or the name
   * given by its naming annotation.
   */
  public static Field findFieldByAnnotation(Class beanClass, String name, boolean searchUsingJavaName) throws NoSuchFieldException {
    do {
      Field[] fields = beanClass.getDeclaredFields();
      if(fields != null) {
        for(Field field : fields) {
          com.google.gson.annotations.SerializedName annotation = field.getAnnotation(com.google.gson.annotations.SerializedName.class);
          // A field with SerializedName is matched only by the annotation's value, never by its
          // Java name, even when searchUsingJavaName is true.
          if(annotation != null) {
            if(name.equals(annotation.value())) {
              return field;
            }
          } else if(searchUsingJavaName && name.equals(field.getName())) {
            return field;
          }
        }
      }
      beanClass = beanClass.getSuperclass();
    } while(beanClass != null);
    throw new NoSuchFieldException();
  }

  public static Method getDeclaredMethod(Class beanClass, String name, Class... parameterTypes) throws NoSuchMethodException {
    while(true) {
      try {
        // The parameter types must match the declared ones exactly.
        return beanClass.getDeclaredMethod(name, parameterTypes);
      } catch(NoSuchMethodException ex) {
        beanClass = beanClass.getSuperclass();
        if(beanClass == null) {
          throw new NoSuchMethodException();
        }
      }
    }
  }

  public static Object getFieldValue(Object object, String name) throws IllegalAccessException, NoSuchFieldException {
    Class<?> beanClass = object.getClass();
    Field declaredField = getDeclaredField(beanClass, name);
    // setAccessible lets private and protected fields be read. The object must be non-null, since
    // its runtime class starts the search.
    declaredField.setAccessible(true);
    return declaredField.get(object);
  }

  public static void setFieldValue(Object object, String name, Object value) throws IllegalAccessException, NoSuchFieldException {
    Class<?> beanClass = object.getClass();
    Field field = getDeclaredField(beanClass, name);
    field.setAccessible(true);
    field.set(object, value);
  }
}
