package com.zalletix.nom.ui.components

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.zalletix.nom.R

/**
 * 卡密兑换对话框：输入卡号和卡密，校验非空后回调
 */
class CardExchangeDialog(
    context: Context,
    private val onExchange: (cardNumber: String, cardPassword: String) -> Unit
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_card_exchange)
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val etCardNumber = findViewById<EditText>(R.id.et_card_number)
        val etCardPassword = findViewById<EditText>(R.id.et_card_password)

        findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.btn_exchange).setOnClickListener {
            val cardNumber = etCardNumber.text.toString().trim()
            val cardPassword = etCardPassword.text.toString().trim()
            when {
                cardNumber.isEmpty() -> Toast.makeText(context, "请输入卡号", Toast.LENGTH_SHORT).show()
                cardPassword.isEmpty() -> Toast.makeText(context, "请输入卡密", Toast.LENGTH_SHORT).show()
                else -> {
                    onExchange(cardNumber, cardPassword)
                    dismiss()
                }
            }
        }
    }
}
