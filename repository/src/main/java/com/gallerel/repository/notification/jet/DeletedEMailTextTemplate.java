/*
 * Renders the plain-text notice for a deleted object: type and name, who deleted it and when, each
 * under an 18-wide right-aligned label, then a signature.
 */
package com.gallerel.repository.notification.jet;

import com.gallerel.repository.notification.JetArgumentForEMail;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DeletedEMailTextTemplate
{
  protected static String nl;
  /**
   * The static nl carries the separator into the NL field initializer only during construction, so
   * plain construction falls back to the system line.separator.
   */
  public static synchronized DeletedEMailTextTemplate create(String lineSeparator)
  {
    nl = lineSeparator;
    DeletedEMailTextTemplate result = new DeletedEMailTextTemplate();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  protected final String TEXT_1 = "";
  protected final String TEXT_2 = "--" + NL + "  This message is automatically sent by Artix Repository";

  public String generate(Object argument)
  {
    StringBuffer stringBuffer = new StringBuffer();
    JetArgumentForEMail arg = (JetArgumentForEMail) argument;

String operationTypeStr = "Deleted by";

StringWriter w = new StringWriter();
PrintWriter p = new PrintWriter(w, true);
p.println();
p.printf("%18s  %s%n", arg.getTargetObjectType(), arg.getTargetObjectName());
p.printf("%18s  %s (%s)%n", operationTypeStr, arg.getUsername(), arg.getUserEMail());
p.printf("%18s  %2$tA, %2$tB %2$td, %2$tY %2tR%n", "On", arg.getChangeTimestamp());
stringBuffer.append(w.toString());
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    // Unlike the created message, no line separator follows the signature.
    return stringBuffer.toString();
  }
}
