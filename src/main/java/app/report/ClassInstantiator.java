/*
 * Creates an object from a class name by reflection. The class is loaded and initialized through
 * the given loader, then built with its no-argument constructor. Lookup and instantiation failures
 * are rethrown as RuntimeException with the class name and the original cause.
 */
package app.report;

public class ClassInstantiator {

  public static Object newInstance(String className, ClassLoader classLoader) {
    Class clazz;
    try {
      clazz = Class.forName(className, true, classLoader);
    }
    catch (ClassNotFoundException e) {
      final String msg = "The specified class cannot be found by reflection.\n" +
                         "Class name: " + className;
      throw new RuntimeException(msg, e);
    }
    try {
      // Class.newInstance needs an accessible no-argument constructor. Exceptions thrown inside
      // that constructor pass through unwrapped.
      return clazz.newInstance();
    } catch (InstantiationException e) {
      final String msg = "An error has been thrown trying instantiate a class " +
                         "gotten by reflection.\nClass name: " + className;
      throw new RuntimeException(msg, e);
    } catch (IllegalAccessException e) {
      final String msg = "An access error has been thrown trying instantiate a class " +
                         "gotten by reflection.\nClass name: " + className;
      throw new RuntimeException(msg, e);
    }
  }

}
