package com.gallerel.repository.notification;

import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.events.DataChangeFieldDelta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only view of one DataChangeEvent for the e-mail templates. Every getter reads the event
 * again, so nothing is cached.
 */
public final class JetArgumentForEMail {
    private final DataChangeEvent event;

    JetArgumentForEMail(DataChangeEvent dataEvent) {
        this.event = dataEvent;
    }

    /**
     * Gets the name of the object the change was made to.
     */
    public String getTargetObjectName() {
        // A missing name is shown as "<unknown>" rather than null.
        return event.getTargetName() != null ? event.getTargetName() : "<unknown>";
    }

    /**
     * Gets the type of the object the change was made to.
     */
    public String getTargetObjectType() {
        return event.getTargetType().getName();
    }

    /**
     * Gets the user name applying the change.
     */
    public String getUsername() {
        return event.getUserName();
    }

    /**
     * Gets the user email applying the change.
     */
    public String getUserEMail() {
        return event.getUserEMail();
    }

    /**
     * Gets the timestamp of the change.
     */
    public Calendar getChangeTimestamp() {
        // Calendar.getInstance uses the JVM default time zone and locale, so the templates' %t day
        // and month names follow them.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(event.getTimestamp().getTime());
        return c;
    }

    /**
     * Gets the list of comments added as part of the change set.
     */
    public List<String> getCommentsAdded() {
        List<String> comments = new ArrayList<String>();
        for (Iterator it = event.getUpdatedFields().iterator(); it.hasNext();) {
            DataChangeFieldDelta delta = (DataChangeFieldDelta) it.next();
            // Each comment delta adds its new value, in the order of the event's field list.
            if (CollaborationPackage.Literals.ICOLLABORATION__COMMENTS
                                                            .equals(delta.getFieldDesc())) {
                comments.add(delta.getNewValue());
            }
        }

        return comments;
    }

    /**
     * Gets the list of updates. This does not include comment additions.
     */
    public List<DataChangeFieldDelta> getUpdatedFields() {
        List<DataChangeFieldDelta> updated = new ArrayList<DataChangeFieldDelta>();
        for (Iterator it = event.getUpdatedFields().iterator(); it.hasNext();) {
            DataChangeFieldDelta delta = (DataChangeFieldDelta) it.next();
            // Comment deltas are left out here because getCommentsAdded reports them.
            if (CollaborationPackage.Literals.ICOLLABORATION__COMMENTS
                                                .equals(delta.getFieldDesc())) {
                continue;
            }
            updated.add(delta);
        }

        // now sort
        Collections.sort(updated, new Comparator<DataChangeFieldDelta>() {
            public int compare(DataChangeFieldDelta o1, DataChangeFieldDelta o2) {
                return o1.getFieldDesc().getName().compareTo(o2.getFieldDesc().getName());
            }
        });

        return updated;
    }

    /**
     * Helper method for "stringifing" a set of objects in a stable manner
     * (i.e. they are sorted).
     */
    public String stringify(List values) {
        StringBuffer sb = new StringBuffer();

        // A null list gives "<no value>", while an empty list gives "".
        if (values != null) {
            List<String> strValues = new ArrayList<String>();
            for (Iterator it = values.iterator(); it.hasNext();) {
                strValues.add(it.next().toString());
            }
            // Sorting the string forms makes the result independent of input order: [b, a] and [a,
            // b] both give "a, b". Comparison is by character, so "10" sorts before "9".
            Collections.sort(strValues);

            for (Iterator it2 = strValues.iterator(); it2.hasNext();) {
                sb.append(it2.next().toString());
                if (it2.hasNext()) {
                    sb.append(", ");
                }
            }
        } else {
            sb.append("<no value>");
        }

        return sb.toString();
    }

    public DataChangeEvent getEvent() {
        return event;
    }
}
