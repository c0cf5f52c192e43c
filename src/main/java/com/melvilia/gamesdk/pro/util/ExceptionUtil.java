/*
 * Turns a throwable into text in two forms: its full printed trace, or one line per frame of the
 * calling stack tagged with the throwable. Failures are caught and printed, so a null throwable
 * gives an empty string.
 */
package com.melvilia.gamesdk.pro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * desc: 异常工具。
 */
public class ExceptionUtil {

  public static String getStackTraceString(Throwable ex) {
    StringBuffer stacks = new StringBuffer();
    try {
      StringWriter out = new StringWriter();
      PrintWriter pout = new PrintWriter(out);

      ex.printStackTrace(pout);
      // The printed trace already includes the cause chain, so a cause is written a second time
      // here.
      Throwable cause = ex.getCause();
      if (cause != null) {
        cause.printStackTrace(pout);
      }
      pout.close();
      stacks.append(out.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return stacks.toString();
  }

  public static String getStackInfo(Throwable ex) {
    StringBuffer stacks = new StringBuffer();
    try {
      // The frames come from this new throwable, that is, the current call stack, not from ex.
      Throwable t = new Throwable();
      StackTraceElement[] sts = t.getStackTrace();

      if (sts == null) {
        return "";
      }
      for (int i = 0; i < sts.length; i++) {
        stacks.append("class: ")
                .append(sts[i].getClassName())
                .append("; method: ")
                .append(sts[i].getMethodName())
                .append("; number: ")
                .append(sts[i].getLineNumber())
                .append(ex.toString())
                .append("\n");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return stacks.toString();
  }
}
