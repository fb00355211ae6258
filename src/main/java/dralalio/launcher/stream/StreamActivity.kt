package dralalio.launcher.stream

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// The community posts (Settings > Community > Posts): a list of the stream model's posts
class StreamActivity : AppCompatActivity() {

    /**
     * The model survives configuration changes, so the posts are not loaded again when the
     * activity is recreated.
     */
    private val model: StreamModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            // The adapter belongs to the model, so each new RecyclerView is attached to the same
            // adapter.
            adapter = model.postList
        })
    }
}
