package unnamed;

import android.service.notification.NotificationListenerService;

public final class NotificationCaptureService extends NotificationListenerService {
}
