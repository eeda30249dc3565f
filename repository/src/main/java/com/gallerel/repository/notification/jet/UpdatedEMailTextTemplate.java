/*
 * Builds the plain-text notice for an updated object: the same labelled header as the created and
 * deleted notices, then a two-line entry per non-comment field update, then any added comments in
 * quotes, then a signature. Sections with nothing to show are left out entirely.
 */
package com.gallerel.repository.notification.jet;

import com.gallerel.repository.notification.JetArgumentForEMail;
import com.gallerel.soa.model.events.DataChangeFieldDelta;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

public class UpdatedEMailTextTemplate
{
  protected static String nl;
  public static synchronized UpdatedEMailTextTemplate create(String lineSeparator)
  {
    nl = lineSeparator;
    UpdatedEMailTextTemplate result = new UpdatedEMailTextTemplate();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  /**
   * The 13 spaces before Field make it 18 characters, lining up with the %18s labels printed for
   * each field.
   */
  protected final String TEXT_1 = NL + "The following updates were made:" + NL + "" + NL + "             Field  Updated to/from" + NL + "             =====  ===============";
  protected final String TEXT_2 = NL;
  protected final String TEXT_3 = "--" + NL + "  This message is automatically sent by Artix Repository";

  public String generate(Object argument)
  {
    StringBuffer stringBuffer = new StringBuffer();
    JetArgumentForEMail arg = (JetArgumentForEMail) argument;

String operationTypeStr = "Updated by";

// printf's %n and println end lines with the platform separator, so only the TEXT_ constants
// follow the separator given to create.
StringWriter w = new StringWriter();
PrintWriter p = new PrintWriter(w, true);
p.println();
p.printf("%18s  %s%n", arg.getTargetObjectType(), arg.getTargetObjectName());
p.printf("%18s  %s (%s)%n", operationTypeStr, arg.getUsername(), arg.getUserEMail());
p.printf("%18s  %2$tA, %2$tB %2$td, %2$tY %2tR%n", "On", arg.getChangeTimestamp());
stringBuffer.append(w.toString());

List<DataChangeFieldDelta> deltas = arg.getUpdatedFields();
if (!deltas.isEmpty()) {
  stringBuffer.append(TEXT_1);
  // Each field prints two lines: the name beside the new value, then an empty 18-wide label beside
  // the old value, matching the Updated to/from heading.
  String formatStr = "%18s  %s%n";
  w = new StringWriter();
  p = new PrintWriter(w, true);
  p.println();
  for (Iterator it = deltas.iterator(); it.hasNext(); ) {
    DataChangeFieldDelta delta = (DataChangeFieldDelta) it.next();
    
    if (delta.getFieldDesc().isMany()) {
      String oldValues = arg.stringify(delta.getOldValues());
      String newValues = arg.stringify(delta.getNewValues());
      p.printf(formatStr, delta.getFieldDesc().getName(), newValues);
      p.printf(formatStr, "", oldValues);
    } else {
      String oldValue = delta.getOldValue() == null ? "<no value>" : delta.getOldValue();
      String newValue = delta.getNewValue() == null ? "<no value>" : delta.getNewValue();
      p.printf(formatStr, delta.getFieldDesc().getName(), newValue);
      p.printf(formatStr, "", oldValue);
    }
    
    // A blank line separates consecutive fields, but none follows the last one.
    if (it.hasNext()) {
      p.println();
    }
  }
  stringBuffer.append(w.toString());
}

List<String> comments = arg.getCommentsAdded();
if (!comments.isEmpty()) {
  stringBuffer.append(TEXT_2);
  w = new StringWriter();
  p = new PrintWriter(w, true);
  // The heading is singular only for exactly one comment; each comment is then printed on its own
  // line between double quotes.
  p.println(comments.size() == 1 ? "Comment added" : "Comments added");
  p.println("------------------------------------------------------------");
  for (Iterator it = comments.iterator(); it.hasNext(); ) {
    p.print("\"");
    p.print(it.next().toString());
    p.println("\"");
  }
  stringBuffer.append(w.toString());
}
    stringBuffer.append(TEXT_3);
    return stringBuffer.toString();
  }
}
