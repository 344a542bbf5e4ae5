package notifications

import kotlinx.serialization.Serializable

// 단일 알림 아이템
@Serializable
data class NotificationItem(
	val id: String,
	val title: String,
	val message: String,
	val timestamp: String,
	val type: String,
	val icon: String?
)
