package holders

import android.app.Activity

// The activity a banner is shown in.
class BannerHolder(val activity: Activity)
