// Stand-in for hani.momanii.supernova_emoji_library.Helper.EmojiconEditText (the SuperNova emoji
// library): a plain EditText; emoji are ordinary characters of its text.
package hani.momanii.supernova_emoji_library.Helper

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class EmojiconEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs)
