package app.launcher

// The icon factory hands a finished icon bitmap to the system badging as this drawable.
typealias BitmapDrawableWrapper = BitmapIconDrawable
