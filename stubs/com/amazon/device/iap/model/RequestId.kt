// Stand-in for the Amazon Appstore SDK's request id.
package com.amazon.device.iap.model

import java.util.UUID

data class RequestId(val id: String = UUID.randomUUID().toString())
