/*
 * Shares one image file through the system chooser. It sends the file URI as the stream and puts
 * the text in both the SMS body and EXTRA_TEXT extras.
 */
package com.gardavio.civitas.tool

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.gardavio.civitas.R
import java.io.File

class Share {

  /**
   * 分享
   */
  fun shareImage(context: Context, imgPath: String, content: String = "") {
    val imageUri = Uri.fromFile(File(imgPath))
    val intent = Intent(Intent.ACTION_SEND)

    intent.putExtra(Intent.EXTRA_STREAM, imageUri)

    // The wildcard image type lets any image-capable target appear in the chooser.
    intent.type = "image/*"

    intent.putExtra("sms_body", content) // content 短信的内容
    intent.putExtra(Intent.EXTRA_TEXT, content) // content 直接设置内容，短信、邮件等，有的直接将内容展示出来
    val chooser = Intent.createChooser(intent, context.getString(R.string.shareto)) // 弹框显示 上面设置的这个intent,也可以自定义弹框样式
    context.startActivity(chooser)
  }
}
