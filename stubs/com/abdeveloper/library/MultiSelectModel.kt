// Stand-in for abdeveloper MultiSelectDialog's MultiSelectModel: one choice of the dialog.
package com.abdeveloper.library

class MultiSelectModel(var id: Int, var name: String)
