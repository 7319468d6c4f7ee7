/*
 * Shows a full-width chat input dialog at the bottom of the screen. It reports sent text, emoji
 * requests, picture requests and the unsent draft to a MessageSendCallBack supplied by the host.
 * The host supplies a draft through setMessage, the callback through setMessageCallBack and preset
 * replies through setQuickReplyList, and init then wires up the edit text and the buttons. Quick
 * replies live in a map from reply text to click count: it is loaded from SharedPreferences,
 * trimmed to the host's list, shown as chips sorted by count and written back in onDestroy.
 */
package com.baijiayun.groupclassui.chat

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.widgets.SimpleTextWatcher
import com.baijiayun.groupclassui.R
import com.baijiayun.livebase.base.BaseDialogFragment
import com.baijiayun.liveuibase.chat.LengthFilter
import com.baijiayun.liveuibase.utils.BaseUIUtils

class GroupMessageSendFragment : BaseDialogFragment() {
    private val QUICK_REPLY_FILE_NAME = "group_class_quick_reply"
    private val MAX_MESSAGE_LENGTH = 400
    /**
     * Every listener and onDetach read this, so setMessageCallBack must run before the dialog can
     * receive input, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var callBack: MessageSendCallBack
    /**
     * Draft text. It is written back into the edit text in init and onResume, and read from it on
     * send and in onDetach.
     */
    private var messageText: String = ""
    private var haveTextToSend = false

    // 快捷回复
    private var chatQuickReplyMap: MutableMap<String, Int>? = null
    /**
     * Reply texts the host wants offered. combineListAndMap cuts the map's keys down to exactly
     * this list, so a null or empty list hides every chip.
     */
    private var chatQuickReplyList: List<String>? = null
    override fun getLayoutId() = R.layout.bjy_group_layout_message_send_fragment

    override fun init(savedInstanceState: Bundle?, arguments: Bundle?) {
        hideTitleBar()
        // The hint is formatted with the same 400-character limit that the LengthFilter below
        // enforces.
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).hint = context?.getString(R.string.chat_enter_editText_hint, MAX_MESSAGE_LENGTH)
        // The 100 ms delay lets the dialog's view settle before the keyboard is requested. The
        // activity check covers the fragment being detached in the meantime.
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText)
                .postDelayed({
                    if (activity == null) return@postDelayed
                    val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.showSoftInput(contentView.findViewById(R.id.bjy_group_chat_editText), InputMethodManager.SHOW_IMPLICIT)
                }, 100)
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setOnClickListener {
            val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (!inputManager.isActive) {
                inputManager.showSoftInput(contentView.findViewById(R.id.bjy_group_chat_editText), InputMethodManager.SHOW_IMPLICIT)
            }
        }
        /*点击软键盘上的“发送”按钮*/
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // The IME send action clears the field and hides the keyboard but keeps the dialog
                // open, unlike the send icon below. Empty text does nothing.
                messageText = contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.toString()
                if (!TextUtils.isEmpty(messageText)) {
                    callBack.onSendMessage(messageText)
                    messageText = ""
                    contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.clear()
                    BaseUIUtils.hideSoftInput(contentView.findViewById(R.id.bjy_group_chat_editText), context)
                }
            }
            // Returning false leaves the editor action unconsumed.
            false
        }

        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // With text, the icon shows the send image without padding. When the field is
                    // empty, it shows the selector image with 2 dp padding, matching the click
                    // handler that asks for a picture on empty text.
                    haveTextToSend = if (s.isNotEmpty()) {
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv)
                                .setImageResource(R.drawable.ic_chat_send)
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv)
                                .setPadding(0, 0, 0, 0)
                        true
                    } else {
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setImageResource(R.drawable.bg_chat_send_img_selector)
                        val p = getDp(2)
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setPadding(p, p, p, p)
                        false
                    }
                }
            }
        })
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).filters = arrayOf<InputFilter>(LengthFilter(context, MAX_MESSAGE_LENGTH))
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.clear()
        // Restores the draft set through setMessage into the freshly cleared field.
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setText(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.append(messageText))
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).requestFocus()
        // The emoji button hands the choice to the host, hides the keyboard and closes the dialog.
        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_dialog_message_emoji).setOnClickListener {
            callBack.onSendEmoji()
            BaseUIUtils.hideSoftInput(contentView.findViewById(R.id.bjy_group_chat_editText), context)
            dismissAllowingStateLoss()
        }
        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setOnClickListener {
            messageText = contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.toString()
            // One button serves both purposes: an empty field requests a picture, and text is
            // sent. Either way, the dialog is dismissed.
            if (TextUtils.isEmpty(messageText)) {
                callBack.onSendPicture()
            } else {
                callBack.onSendMessage(messageText)
                contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.clear()
                BaseUIUtils.hideSoftInput(contentView.findViewById(R.id.bjy_group_chat_editText), context)
            }
            dismissAllowingStateLoss()
        }

        // Loads stored reply counts, keyed by reply text, as saved by onDestroy.
        val sp: SharedPreferences? = context?.getSharedPreferences(QUICK_REPLY_FILE_NAME, Context.MODE_PRIVATE)
        if (sp != null) {
            chatQuickReplyMap = sp.all as MutableMap<String, Int>
        }

        // Runs again here because the stored map replaces the one setQuickReplyList may have built
        // before init.
        combineListAndMap()

        // The chip row is hidden entirely when no replies survive the merge.
        if (chatQuickReplyMap == null || chatQuickReplyMap!!.isEmpty()) {
            contentView.findViewById<HorizontalScrollView>(R.id.bjy_group_dialog_quick_reply_sclv).visibility = View.GONE
        } else {
            contentView.findViewById<HorizontalScrollView>(R.id.bjy_group_dialog_quick_reply_sclv).visibility = View.VISIBLE
            updateChatQuickReplyArea()
        }
    }

    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        windowParams.apply {
            height = WindowManager.LayoutParams.WRAP_CONTENT
            width = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.END or Gravity.BOTTOM
            windowAnimations = R.style.BJYGroupLiveBaseSendMsgDialogAnim
        }
    }

    interface MessageSendCallBack {
        fun onSendMessage(message: String)

        fun onSendEmoji()

        fun onSendPicture()

        fun onMessageEdited(message: String)
    }

    fun setMessage(message: String) {
        messageText = message
    }

    fun setMessageCallBack(messageSendCallBack: MessageSendCallBack) {
        this.callBack = messageSendCallBack
    }

    /**
     * The merge happens at once, but the chips are rebuilt only in init or onResume.
     */
    fun setQuickReplyList(list: List<String>?) {
        chatQuickReplyList = list
        combineListAndMap()
    }

    /**
     * Makes the map's keys equal the list, keeping existing counts. For example, stored
     * {"hi":3,"ok":1} with the list ["ok","thanks"] becomes {"ok":1,"thanks":0}: "hi" is removed
     * and "thanks" starts at 0. A null map or list is first replaced with an empty one.
     */
    private fun combineListAndMap() {
        if (chatQuickReplyMap == null) {
            chatQuickReplyMap = LinkedHashMap()
        }
        if (chatQuickReplyList == null) {
            chatQuickReplyList = ArrayList()
        }

        // 更新map, 确保map中无重复内容
        for (reply in chatQuickReplyList!!) {
            if (chatQuickReplyMap!!.containsKey(reply)) {
                continue
            }

            chatQuickReplyMap!![reply] = 0
        }

        // 去除map里面与list不同的值
        val deleteReplyList = ArrayList<String>()
        // Removals are collected first and applied afterward, so the key set is not modified while
        // it is being iterated.
        for (s in chatQuickReplyMap!!.keys) {
            if (!chatQuickReplyList!!.contains(s)) {
                deleteReplyList.add(s)
            }
        }

        // 删除value
        for (s in deleteReplyList) {
            chatQuickReplyMap!!.remove(s)
        }
    }


    /**
     * Re-applies the draft, puts the cursor at its end and rebuilds the chips, so count changes
     * from earlier clicks reorder them.
     */
    override fun onResume() {
        super.onResume()
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.clear()
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setText(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.append(messageText))
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setSelection(messageText.length)
        updateChatQuickReplyArea()
    }

    /**
     * When the activity is still alive, the current text is reported through onMessageEdited so
     * the host can keep it as the next draft. Nothing is reported while the activity is finishing
     * or destroyed.
     */
    override fun onDetach() {
        super.onDetach()
        val activity = activity
        if (activity != null) {
            if (activity.isFinishing || activity.isDestroyed) {
                return
            } else {
                messageText = contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.toString()
                callBack.onMessageEdited(messageText)
            }
        }
    }

    /**
     * 关闭时保存списка доступных ответов
     */
    override fun onDestroy() {
        super.onDestroy()
        val sp: SharedPreferences? = context?.getSharedPreferences(QUICK_REPLY_FILE_NAME, Context.MODE_PRIVATE)
        // The file is cleared first, so replies dropped by the merge disappear from storage. When
        // the map is empty, nothing is written and the previous file stays as it was.
        if (sp != null && chatQuickReplyMap != null && !chatQuickReplyMap!!.isEmpty()) {
            val editor = sp.edit()
            // 保存复制本地
            editor.clear()
            for ((key, value) in chatQuickReplyMap!!) {
                editor.putInt(key, value)
            }
            editor.apply()
        }
    }

    /**
     * Rebuilds the chip row from the map. Returns without touching the row when there are no
     * replies.
     */
    private fun updateChatQuickReplyArea() {
        if (chatQuickReplyMap == null || chatQuickReplyMap!!.isEmpty()) {
            return
        }

        // Entries are copied so they can be sorted by count in descending order. For example,
        // {"ok":1,"thanks":0,"bye":4} gives bye, ok, thanks; the sort is stable, so ties keep map
        // order.
        val chatQuickReplyList = ArrayList<Map.Entry<String, Int>>()

        for (entry in chatQuickReplyMap!!.entries) {
            chatQuickReplyList.add(entry)
        }
        // 降序排列
        chatQuickReplyList.sortWith(Comparator { (_, value), (_, v2) ->
            v2.compareTo(value)
        })
        val llContainer = contentView.findViewById<LinearLayout>(R.id.bjy_group_dialog_quick_reply_container)
        llContainer.removeAllViews()

        for (quickReply in chatQuickReplyList) {
            val tvReply = TextView(context)
            tvReply.maxLines = 1
            tvReply.maxEms = 20
            tvReply.ellipsize = TextUtils.TruncateAt.END
            tvReply.setTextColor(Color.parseColor("#FF999999"))
            tvReply.text = quickReply.key
            tvReply.background = ContextCompat.getDrawable(tvReply.context, R.drawable.bjy_group_bg_chat_quick_reply)
            // Padding and the margins below are given in raw pixels, not dp.
            tvReply.setPadding(11, 4, 11, 4)

            tvReply.setOnClickListener {
                // A click puts the reply into the edit text, posted to the view's queue, and moves
                // the cursor to its end. It also increments that reply's count, which affects chip
                // order only on the next rebuild and storage only in onDestroy.
                contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).post {
                    contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setText(tvReply.text)
                    contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setSelection(tvReply.text.length)
                }

                val curValue = chatQuickReplyMap!![tvReply.text.toString()]
                chatQuickReplyMap!![tvReply.text.toString()] = curValue!! + 1
            }

            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(20, 0, 20, 0)
            llContainer.addView(tvReply, lp)
        }
    }
}
