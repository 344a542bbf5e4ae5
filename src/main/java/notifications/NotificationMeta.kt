package notifications

import kotlinx.serialization.Serializable

// 메타데이터 (nextCursor 정보)
@Serializable
data class NotificationMeta(
	val nextCursor: String?
)
