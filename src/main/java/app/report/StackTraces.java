package app.report;

public class StackTraces {

  /** Gets an specified element in the current thread's StackTrace. */
  private static StackTraceElement getStackTraceElement(int callDepth) {
    StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
    // The offset 3 assumes frames 0..2 are getStackTrace, this method and its public caller. Level
    // 0 is then whoever called getClassName or getMethodName. Too large a level throws
    // ArrayIndexOutOfBoundsException.
    StackTraceElement element = stacktrace[callDepth + 3];
    return element;
  }

  /** Gets the current thread's StackTrace as a formatted string. */
  public static String currentStackTrace() {
    StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
    String msg = formatStackTrace(stacktrace);
    return msg;
  }

  /** Gets the class name of the caller method by the StackTrace. */
  public static String getCallerClassName() {
    // Level 2 reaches index 5: two frames above the code that called getCallerClassName.
    return getClassName(2);
  }

  /**
   * Gets the class name from the process call stack in the
   * specified level.
   */
  public static String getClassName(int level) {
    StackTraceElement ste = getStackTraceElement(level);
    String className = ste.getClassName();
    return className;
  }

  /** Gets the method name of the caller method by the StackTrace. */
  public static String getCallerMethodName() {
    // Same depth as getCallerClassName: level 2 reaches index 5.
    return getMethodName(2);
  }

  /**
   * Gets the method name from the process call stack in the
   * specified level.
   */
  public static String getMethodName(int level) {
    StackTraceElement ste = getStackTraceElement(level);
    String methodName = ste.getMethodName();
    return methodName;
  }

  /**
   * Formats an StackTrace into a string.
   */
  public static String formatStackTrace(StackTraceElement[] stacktrace) {
    // An empty array yields "". Each frame adds a six-line block ending with a blank line. The
    // line number is printed as-is, including negative values for unknown lines.
    String msg = "";
    for(StackTraceElement ste : stacktrace) {
      String className = ste.getClassName();
      String methodName = ste.getMethodName();
      String lineNumber = Integer.toString(ste.getLineNumber());
      msg += "at " + className;
      msg += ("." + methodName);
      msg += ("(ProGuard:" + lineNumber + ")");
      msg += ("\nClass: " + ste.getClassName());
      msg += ("\nMethod: " + ste.getMethodName());
      msg += ("\nLine: " + Integer.toString(ste.getLineNumber()));
      msg += "\n\n";
    }
    return msg;
  }

}
