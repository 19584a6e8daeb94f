/*
 * Draws a round avatar. If url is not blank, it loads that image and crops it to the circle.
 * Otherwise it fills the circle with a colour chosen from seed, or from letter when seed is blank,
 * and shows the first character of letter. While uploading, a dark translucent layer with a white
 * spinner sits on top of either content. The cache keys join url and cacheEpoch, so the same
 * address can be loaded fresh.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.theme.bookCoverColor
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 统一的头像圈：图片 / 兜底字母 / 上传中遮罩。
 *
 *  - 外圈白色描边，内圈再叠一层浅色描边，在任意背景上轮廓都清晰；
 *  - 有图走 [AsyncImage] 铺满裁切，底色为浅 [BrandBlue]；
 *  - 无图兜底：圈色用 [bookCoverColor]（按 seed 稳定映射一种），圈内显示名字首字；
 *  - [uploading] 时铺一层遮罩 + 菊花，调用方不用再自己叠 CircularProgressIndicator。
 *
 * @param url 头像地址；为空或空白时走字母兜底
 * @param cacheEpoch 缓存版本号，换图后递增以绕开 Coil 旧缓存
 * @param seed 兜底色的取色 seed，同一 seed 永远同色；不传或为空白则按 [letter]
 */
@Composable
fun UserAvatar(
    url: String?,
    letter: String,
    size: Dp,
    modifier: Modifier = Modifier,
    cacheEpoch: Int = 0,
    uploading: Boolean = false,
    seed: String = letter,
) {
    // The context is read during composition because ImageRequest.Builder needs it to build the
    // request.
    val context = LocalContext.current
    // Null, empty and whitespace-only urls all count as no image, and this one flag picks both the
    // background colour and the child that is drawn.
    val hasUrl = !url.isNullOrBlank()
    // 字号按直径等比缩放。
    val fontSize = (size * 0.36f).value.sp
    // 无图时的圈底色。
    val coverFallback = bookCoverColor(seed.ifBlank { letter })
    // The white border comes before clip, so clipping does not cut it off. The background and the
    // thin inner border come after clip, so both stay inside the circle.
    Box(
        modifier = modifier
            .size(size)
            // 外圈白描边，裁圆后再叠一层浅色内描边。
            .border(BorderWidth, Color.White, CircleShape)
            .clip(CircleShape)
            .background(if (hasUrl) BrandBlue.copy(alpha = 0.12f) else coverFallback)
            .border(1.dp, CardBorder.copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (hasUrl) {
            // Both cache keys are url plus "#" plus cacheEpoch. For example, "a.png#0" becomes
            // "a.png#1" after the epoch goes up, so the same url misses its old cached image and
            // is fetched again.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(true)
                    .memoryCacheKey("$url#$cacheEpoch")
                    .diskCacheKey("$url#$cacheEpoch")
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // 无头像：圈色已是兜底色，这里只显示名字首字。
            Text(
                text = letter.take(1).ifBlank { "泡" },
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The overlay is declared after the image or letter, so inside the Box it draws on top of
        // them.
        if (uploading) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner uses the same 0.36 ratio as the font. A 50.dp avatar gives an 18.dp
                // spinner and 18.sp text.
                CircularProgressIndicator(
                    modifier = Modifier.size(size * 0.36f),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/** 头像外圈白描边宽度。 */
private val BorderWidth = 2.dp
