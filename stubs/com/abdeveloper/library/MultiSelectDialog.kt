// Stand-in for abdeveloper MultiSelectDialog: a DialogFragment with a checkable list of
// MultiSelectModel choices. Choices whose ids are in preSelectIDsList start checked; checking more
// than the maximum is refused, and submitting fewer than the minimum keeps the dialog open. The
// positive button reports the checked ids and names (in list order, names also joined by ", ") to
// SubmitCallbackListener.onSelected; the negative button and back report onCancel.
package com.abdeveloper.library

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class MultiSelectDialog : DialogFragment() {

    private var title: String? = null
    private var titleSize: Float? = null
    private var positiveText = "OK"
    private var negativeText = "Cancel"
    private var minSelection = 1
    private var maxSelection = Int.MAX_VALUE
    private var preSelectedIds: List<Int> = emptyList()
    private var items: List<MultiSelectModel> = emptyList()
    private var callback: SubmitCallbackListener? = null

    fun title(title: String): MultiSelectDialog = apply { this.title = title }

    fun titleSize(size: Float): MultiSelectDialog = apply { titleSize = size }

    fun positiveText(text: String): MultiSelectDialog = apply { positiveText = text }

    fun negativeText(text: String): MultiSelectDialog = apply { negativeText = text }

    fun setMinSelectionLimit(limit: Int): MultiSelectDialog = apply { minSelection = limit }

    fun setMaxSelectionLimit(limit: Int): MultiSelectDialog = apply { maxSelection = limit }

    fun preSelectIDsList(ids: ArrayList<Int>): MultiSelectDialog = apply { preSelectedIds = ArrayList(ids) }

    fun multiSelectList(list: ArrayList<MultiSelectModel>): MultiSelectDialog = apply { items = ArrayList(list) }

    fun onSubmit(callback: SubmitCallbackListener): MultiSelectDialog = apply { this.callback = callback }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val list = ListView(context).apply {
            choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, items.map { it.name })
        }
        items.forEachIndexed { index, item ->
            if (item.id in preSelectedIds) list.setItemChecked(index, true)
        }
        list.setOnItemClickListener { _, _, position, _ ->
            if (list.isItemChecked(position) && checkedPositions(list).size > maxSelection) {
                list.setItemChecked(position, false)
                Toast.makeText(context, "You can select up to $maxSelection", Toast.LENGTH_SHORT).show()
            }
        }
        val titleView = TextView(context).apply {
            text = title
            titleSize?.let { setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding / 2)
        }
        val dialog = AlertDialog.Builder(context)
            .setCustomTitle(titleView)
            .setView(list)
            .setPositiveButton(positiveText, null)
            .setNegativeButton(negativeText) { _, _ -> callback?.onCancel() }
            .create()
        dialog.setOnShowListener {
            // Set here so that a selection below the minimum can keep the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val checked = checkedPositions(list)
                if (checked.size < minSelection) {
                    Toast.makeText(context, "Select at least $minSelection", Toast.LENGTH_SHORT).show()
                } else {
                    val chosen = checked.map { items[it] }
                    val names = ArrayList(chosen.map { it.name })
                    callback?.onSelected(ArrayList(chosen.map { it.id }), names, names.joinToString(", "))
                    dismiss()
                }
            }
        }
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancel()
    }

    private fun checkedPositions(list: ListView): List<Int> {
        val states = list.checkedItemPositions
        return items.indices.filter { states[it] }
    }

    interface SubmitCallbackListener {
        fun onSelected(selectedIds: ArrayList<Int>, selectedNames: ArrayList<String>, dataString: String)

        fun onCancel()
    }
}
