/*
 * Turns an HTML fragment into Compose UI: it parses the fragment with Jsoup and gives every anchor
 * a numeric id and a hover colour. Container then splits sibling nodes into runs of block and
 * non-block nodes. Block elements are sent by tag to the Elements renderers, to a nested Container
 * or to Content. Each non-block run becomes a single AnnotatedString built recursively by
 * processNodes. Within each Content call, the hovered link id, pointer icon, last layout result
 * and a snapshot map of inline icons and images are shared by the text builder, the tap and hover
 * handlers and the asynchronous image loader.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.monospaceFontFamily
import org.jetbrains.skia.Image
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Falls back to EmptyExternalResourceLoader when nothing higher in the composition provides a
 * loader.
 */
val LocalExternalResourceLoader = compositionLocalOf<ExternalResourceLoader> { EmptyExternalResourceLoader }

/** The same local under the name some callers use. */
@get:JvmName("localExternalResourceLoaderAlias")
val localExternalResourceLoader get() = LocalExternalResourceLoader

/**
 * Matches runs of space, tab, CR and LF, which processNodes collapses to one space unless
 * whitespace is preserved.
 */
private val whitespaces = Regex("[ \\t\\r\\n]+")

/**
 * Renders simple HTML content. Supports only basic HTML tags.
 */
@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier) {
  Column(modifier) {
    val body = Jsoup.parseBodyFragment(html).body()

    val links = body.getElementsByTag("a")
    // The colour is stored as the decimal ARGB Int, which may be negative, and processNodes turns
    // it back into a Color with toInt.
    val linkHoverColor = CrystalPalette.Blues.secondaryAccentHover.current.toArgb().toString()
    // Ids start at 1 and follow document order, so each anchor in this fragment has a distinct id
    // that the hover state can match.
    var id = 0
    links.forEach {
      it.attr("data-hover-color", linkHoverColor)
      it.attr("data-id", (++id).toString())
    }

    Container(body.childNodes())
  }
}

/**
 * Renders each block node as its own composable and each run of non-block nodes as one text, so
 * inline styles and links flow together within a paragraph.
 */
@Composable
internal fun Container(nodes: List<Node>, modifier: Modifier = Modifier, bodyTextStyle: TextStyle = MaterialTheme.typography.body1) {
  // Code and preformatted text always derive from body1, whatever bodyTextStyle is passed.
  val monospaceTextStyle = MaterialTheme.typography.body1.copy(fontFamily = monospaceFontFamily)
  // For example, [text, b, p, text] becomes three groups: non-block [text, b], block [p],
  // non-block [text].
  val nodeGroups = groupInlineElements(nodes)
  Column(modifier) {
    for (group in nodeGroups) {
      if (group.isBlock) {
        for (el in group.nodes) {
          when (el) {
            is TextNode -> Content(listOf(el), bodyTextStyle)
            is Element -> when (el.tagName()) {
              "p" -> Elements.Paragraph(el.childNodes(), bodyTextStyle)
              "h1" -> Elements.Header(1, el.childNodes(), MaterialTheme.typography.h1)
              "h2" -> Elements.Header(2, el.childNodes(), MaterialTheme.typography.h2)
              "h3" -> Elements.Header(3, el.childNodes(), MaterialTheme.typography.h3)
              "h4" -> Elements.Header(4, el.childNodes(), MaterialTheme.typography.h4)
              "h5" -> Elements.Header(5, el.childNodes(), MaterialTheme.typography.h5)
              "h6" -> Elements.Header(6, el.childNodes(), MaterialTheme.typography.h6)
              "li" -> Elements.Li(el.childNodes(), bodyTextStyle)
              "ol", "ul" -> Container(el.childNodes(), Modifier.padding(vertical = 0.5.unit))
              "div" -> Container(el.childNodes())
              "img" -> Elements.Img(el)
              "pre" -> Content(el.childNodes(), monospaceTextStyle, replaceWhitespace = false)
              "code" -> Content(el.childNodes(), monospaceTextStyle)
              "span" -> Content(el.childNodes(), bodyTextStyle)
              else -> {
                // Block tags that are not listed above render their children as a nested
                // container.
                if (el.isBlock) {
                  Container(el.childNodes())
                }
                else {
                  Content(listOf(el), bodyTextStyle)
                }
              }
            }
          }
        }
      }
      else {
        Content(group.nodes, bodyTextStyle)
      }
    }
  }
}

/**
 * Draws a list of nodes as one BasicText with clickable, hover-highlighted links and inline
 * images; a single blank text node or an empty list draws nothing.
 */
@Composable
internal fun Content(nodes: List<Node>, style: TextStyle, modifier: Modifier = Modifier, replaceWhitespace: Boolean = true) {
  if (nodes.isEmpty()) return
  if (nodes.size == 1) {
    val node = nodes.first()
    if (node is TextNode && node.text().isBlank()) return
  }
  val density = LocalDensity.current
  val resourceLoader = LocalExternalResourceLoader.current
  // The window width, not the width of this column, is the upper bound passed on for inline image
  // sizes.
  val width = LocalWindowDescriptor.current.size.width
  val scope = rememberCoroutineScope()

  // For example, a 14sp body1 gives a 16sp tall, 18sp wide placeholder for the link icon.
  val height = (MaterialTheme.typography.body1.fontSize.value + 2f).sp
  val contentWidth = (height.value + 2f).sp
  val align = PlaceholderVerticalAlign.Center
  val textStyle = MaterialTheme.typography.body1
  // Created once for each Content instance; loadInlineImage later adds image entries keyed by src,
  // and because it is a snapshot map those additions recompose the text.
  val inlineContent = remember {
    mutableStateMapOf(
      "external-link" to InlineTextContent(Placeholder(contentWidth, height, align)) {
        WithContentColor(
          color = CrystalPalette.Blues.secondaryAccent,
          LocalTextStyle provides textStyle
        ) {
          ExternalIconContent()
        }
      },
      "external-link-hovered" to InlineTextContent(Placeholder(contentWidth, height, align)) {
        WithContentColor(
          color = CrystalPalette.Blues.secondaryAccentHover,
          LocalTextStyle provides textStyle
        ) {
          ExternalIconContent()
        }
      }
    )
  }
  // Holds the data-id of the link under the pointer; changing it rebuilds the text so that only
  // that link uses the hover colour and hovered icon.
  var hoveredLinkId by remember { mutableStateOf<String?>(null) }
  var cursor by remember { mutableStateOf(PointerIcon.Default) }
  val typography = MaterialTheme.typography
  val colors = MaterialTheme.colors
  // Returns the inline content id, which is the image src, straight away while the image itself
  // loads in the background.
  val addInlineImage = remember(scope, resourceLoader, density) {
    { img: Node, maxWidth: Dp ->
      loadInlineImage(inlineContent, scope, resourceLoader, density, img, maxWidth)
    }
  }

  // Rebuilt on every recomposition, so hover changes and new image entries are picked up.
  val text = buildAnnotatedString {
    processNodes(this, nodes, typography, colors, width, addInlineImage, hoveredLinkId, replaceWhitespace)
  }

  if (text.text.isNotBlank()) {

    val linkHandler = LocalUriHandler.current
    // Filled by onTextLayout; the tap and hover handlers need it to map pointer positions to
    // character offsets and do nothing while it is null.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val contentColor = LocalContentColor.current
    val mergedStyle = style.copy(color = contentColor)

    BasicText(text, modifier
      .pointerHoverIcon(cursor)
      .pointerInput(text, remember(text, linkHandler) {
        PointerInputEventHandler {
          // A tap opens the URL of the "link" annotation at the tapped character, if there is one.
          detectTapGestures(onTap = { pos ->
            val link = layoutResult.value?.let { r ->
              text.getAnnotationAtOffset(r, pos)
            }
            if (link != null) {
              linkHandler.openUri(link.item)
            }
          })
        }
      })
      .hoverable(
        {},
        remember {
          {
            // Clears the hover so every link goes back to its normal colour.
            hoveredLinkId = null
          }
        },
        remember(text) {
          { pos: Offset ->
            val linkId = layoutResult.value?.let { r ->
              text.getAnnotationAtOffset(r, pos, "linkId")
            }
            // Outside any link the cursor goes back to default; inside one it becomes a hand and
            // that link's id is recorded.
            if (linkId == null) {
              hoveredLinkId = null
              cursor = PointerIcon.Default
            }
            else {
              hoveredLinkId = linkId.item
              cursor = PointerIcon.Hand
            }
          }
        }
      ),
      inlineContent = inlineContent,
      onTextLayout = remember {
        { result: TextLayoutResult ->
          layoutResult.value = result
        }
      },
      style = mergedStyle
    )
  }
}

/**
 * Starts loading only when the map has no entry for this src; if the load returns no bytes, no
 * entry is added.
 */
private fun loadInlineImage(
  inlineContent: SnapshotStateMap<String, InlineTextContent>,
  scope: CoroutineScope,
  resourceLoader: ExternalResourceLoader,
  density: Density,
  img: Node,
  maxWidth: Dp,
): String {
  val url = img.attr("src")
  if (!inlineContent.containsKey(url)) {
    scope.launch {
      val bytes = resourceLoader.load(url)
      if (bytes == null || bytes.isEmpty()) return@launch

      val image = Image.makeFromEncoded(bytes)
      // Scale example: for a 600x400 image, aspectRatio is 1.5; with width="300" it is 300dp wide
      // and 200dp tall.
      val aspectRatio = image.width.toFloat() / image.height
      val width = img.attr("width").toIntOrNull()
      val height = img.attr("height").toIntOrNull()
      // The width comes from the width attribute, else from height times the aspect ratio, else
      // from the intrinsic pixel width, read as dp; the height is always derived from the final
      // width, so an explicit height is dropped when width is also set.
      var imageWidth = (width ?: height?.times(aspectRatio)?.toInt() ?: image.width).dp
      imageWidth = imageWidth.coerceAtMost(maxWidth - 8.unit)
      val imageHeight = imageWidth / aspectRatio

      // Placeholders are sized in sp, so the dp size is converted with the current density.
      val inlineContentWidth = with(density) { imageWidth.toSp() }
      val inlineContentHeight = with(density) { imageHeight.toSp() }

      // Writing to the snapshot map recomposes the text, which then reserves this placeholder and
      // aligns its bottom with the text bottom.
      inlineContent[url] = InlineTextContent(Placeholder(inlineContentWidth, inlineContentHeight, PlaceholderVerticalAlign.TextBottom)) {
        // InlineImageContent returns a composable lambda, which is invoked here with the alternate
        // text passed in by InlineTextContent.
        InlineImageContent(url,
          density,
          image,
          imageWidth.value,
          imageHeight.value, bytes)(it)
      }
    }
  }
  return url
}

/**
 * Maps the position to the nearest character offset and returns the first annotation with the
 * given tag that covers that offset.
 */
private fun AnnotatedString.getAnnotationAtOffset(layoutResult: TextLayoutResult, pos: Offset, tag: String = "link"): AnnotatedString.Range<String>? {
  val offset = layoutResult.getOffsetForPosition(pos)
  return getStringAnnotations(offset, offset).firstOrNull { it.tag == tag }
}

/**
 * Pops the last group and pushes it back, followed by a new group whenever block-ness changes from
 * one node to the next, so adjacent nodes of the same kind share one group.
 */
private fun groupInlineElements(nodes: List<Node>): List<NodeGroup> =
  nodes.fold(ArrayList<NodeGroup>()) { acc, node ->
    val last = acc.removeLastOrNull()
    if (last == null) {
      acc.add(NodeGroup(node.isBlock(), mutableListOf(node)))
    }
    else if (last.isBlock xor node.isBlock()) {
      acc.add(last)
      acc.add(NodeGroup(node.isBlock(), mutableListOf(node)))
    }
    else {
      last.nodes.add(node)
      acc.add(last)
    }
    acc
  }

/**
 * Text nodes and any other node that is not an Element count as non-block.
 */
private fun Node.isBlock(): Boolean = this is Element && this.isBlock

/**
 * Gives "[alt]", or "[src]" when alt is blank, for img elements and an empty string for any other
 * node.
 */
internal val Node.imgAlt: String
  get() {
    if (this !is Element || tagName() != "img") return ""
    val alt = attr("alt")
    val description = alt.ifBlank { attr("src") }
    return "[$description]"
  }

/**
 * Starts at the node itself, so an ol or ul element returns itself; returns null when no ancestor
 * is a list.
 */
internal fun Node.parentList(): Element? {
  var p: Node? = this
  while (p != null) {
    if (p is Element && (p.tagName() == "ol" || p.tagName() == "ul")) return p
    p = p.parent()
  }
  return null
}

/**
 * Appends the nodes to the builder depth-first, nesting span styles for b, strong, i, em, code and
 * links, and flattening other tags into their children without a style.
 */
private fun processNodes(
  builder: AnnotatedString.Builder,
  nodes: List<Node>,
  typography: Typography,
  colors: Colors,
  appWindowWidth: Dp,
  addInlineImage: (Node, Dp) -> String,
  hoveredLinkId: String? = null,
  replaceWhitespace: Boolean = true,
) {
  // Tracks only the previous sibling at this level; each recursive call starts with null, so text
  // at the start of an element loses its leading spaces, e.g. "a <b> x</b>" yields "a x".
  var prev: Node? = null
  nodes.forEach {
    when (it) {
      is TextNode -> {
        val t = if (!replaceWhitespace) it.wholeText
                else {
                  val txt = whitespaces.replace(it.text(), " ")
                  // Leading spaces are trimmed at the start of a level, after text ending in a
                  // space and after a br, so collapsed whitespace never doubles.
                  if (prev == null) txt.trimStart()
                  else if ((prev as? TextNode)?.text()?.endsWith(' ') == true) txt.trimStart()
                  else if ((prev as? Element)?.tagName() == "br") txt.trimStart()
                  else txt
                }
        // Text that is empty after trimming is never appended.
        if (t.isNotEmpty()) {
          builder.append(t)
        }
      }
      is Element -> {
        when (it.tagName()) {
          "strong", "b" -> {
            builder.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
              processNodes(this, it.childNodes(), typography, colors, appWindowWidth, addInlineImage, hoveredLinkId, replaceWhitespace)
            }
          }
          "a" -> {
            val url = it.attr("href")
            // Anchors with any other scheme, or with no href, are dropped together with all of
            // their child content.
            if (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("jetbrains://")) {
              val id = it.attr("data-id")
              val isHovered = id == hoveredLinkId
              builder.withStyle(SpanStyle(color = if (isHovered) Color(it.attr("data-hover-color").toInt()) else colors.secondary)) {
                // Both annotations span the link text and the trailing icon, so tapping or
                // hovering the icon counts as the link; the two pops close them before withStyle
                // ends the colour span.
                pushStringAnnotation("link", url)
                pushStringAnnotation("linkId", id)
                processNodes(this, it.childNodes(), typography, colors, appWindowWidth, addInlineImage, hoveredLinkId, replaceWhitespace)
                val inlineContentId = if (isHovered) "external-link-hovered" else "external-link"
                appendInlineContent(inlineContentId)
                pop()
                pop()
              }
            }
          }
          "i", "em" -> {
            builder.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
              processNodes(this, it.childNodes(), typography, colors, appWindowWidth, addInlineImage, hoveredLinkId, replaceWhitespace)
            }
          }
          "br" -> builder.append("\n")
          "img" -> {
            // The src returned here doubles as the inline content key, and the alternate text is
            // imgAlt.
            val id = addInlineImage(it, appWindowWidth)
            builder.appendInlineContent(id, it.imgAlt)
          }
          "code" -> {
            builder.withStyle(SpanStyle(fontFamily = monospaceFontFamily)) {
              processNodes(this, it.childNodes(), typography, colors, appWindowWidth, addInlineImage, hoveredLinkId, replaceWhitespace)
            }
          }
          else -> {
            processNodes(builder, it.childNodes(), typography, colors, appWindowWidth, addInlineImage, hoveredLinkId, replaceWhitespace)
          }
        }
      }
    }
    prev = it
  }
}

@Composable
internal fun ExternalIconContent() {
  // Shifts the icon down 1dp and places a small gap before it, separating it from the link text.
  Row(Modifier.padding(top = 1.dp)) {
    Spacer(Modifier.width(0.25.unit))
    ExternalLinkIcon()
  }
}
