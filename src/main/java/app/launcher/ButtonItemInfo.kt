package app.launcher

/** The Niagara button (the floating action button) as an item of the details dialog. */
typealias ButtonItemInfo = NiagaraItem
