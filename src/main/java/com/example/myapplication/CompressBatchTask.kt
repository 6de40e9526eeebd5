/*
 * Compresses the first activity.n picked images one after another on the IO dispatcher. It then
 * starts CompressResultActivity with each result packed into indexed intent extras plus a count.
 * images, fileNames and kbTargets are read at the same index, so each needs at least activity.n
 * entries.
 */
package com.example.myapplication

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CompressBatchTask(
    private val activity: CompressActivity,
    private val images: List<Uri>,
    private val fileNames: Array<String>,
    private val kbTargets: Array<Int>
) {
    suspend fun run() {
        val results = mutableListOf<Map<String, Any>>()
        for (idx in 0 until activity.n) {
            val uri = images[idx]
            val fileNameInput = fileNames[idx]
            // Lowercased extension with its dot, falling back to jpg when the name has no dot:
            // Photo.PNG gives .png and photo gives .jpg.
            val extPart = "." + fileNameInput.substringAfterLast('.', "jpg").lowercase()
            val kb = kbTargets[idx]
            val result = withContext(Dispatchers.IO) {
                CompressResultTask(activity, uri, kb, extPart, fileNameInput).run()
                    .also { addCompressionRecord(activity, uri, it["only_path"] as String) }
            }
            results.add(result)
        }
        val intent = Intent(activity, CompressResultActivity::class.java)
        for (i in 0 until activity.n) {
            intent.putExtra("only_path_$i", results[i]["only_path"] as String)
            intent.putExtra("only_name_$i", results[i]["only_name"] as String)
            intent.putExtra("only_size_$i", results[i]["only_size"] as Int)
        }
        intent.putExtra("count", activity.n)
        activity.startActivity(intent)
    }
}
