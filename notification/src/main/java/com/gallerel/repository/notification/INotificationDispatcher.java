/*
 * Contract for a notification channel: configure it with start, deliver an event's notification to
 * the targets, then stop.
 */
package com.gallerel.repository.notification;

import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.notification.NotificationScheme;

import java.util.Map;

interface INotificationDispatcher {
    void start(Map<String, String> properties);
    void sendNotification(NotificationScheme scheme, DataChangeEvent dataEvent, NotificationTargets to);
	void stop();
}
