/*
 * Declares an in-memory entity that pairs a media type with an optional icon key, plus subtype and
 * presentation strings that are indexed for lookup. It also holds a small table that maps language
 * names to media types.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.common.mime.MediaType
import com.jetbrains.toolbox.common.mime.MediaTypes
import com.jetbrains.toolbox.platform.image.ImageKey

class MediaTypeIconEntity(override val eid: EID) : Entity {
  companion object : EntityType<MediaTypeIconEntity>(MediaTypeIconEntity::class, ::MediaTypeIconEntity) {
    /**
     * UNIQUE indexing allows at most one entity for each media type.
     */
    private val MediaTypeAttr = requiredTransient<MediaType>("mediaType", Indexing.UNIQUE)
    private val MediaSubTypeAttr = requiredTransient<String>("mediaSubType", Indexing.INDEXED)
    private val MediaPresentationAttr = requiredTransient<String>("mediaPresentation", Indexing.INDEXED)
    private val IconKeyAttr = optionalTransient<ImageKey>("iconKey")

    /**
     * Keys are the languages' name strings, so a lookup must pass that name. Languages other than
     * these five have no entry.
     */
    private val languageToMediaType: Map<String, MediaType> = hashMapOf(
      Languages.batch.name to MediaTypes.Application.BAT,
      Languages.dockerfile.name to MediaTypes.Text.DOCKER,
      Languages.markdown.name to MediaTypes.Text.MARKDOWN,
      Languages.objectiveC.name to MediaTypes.Text.OBJC,
      Languages.ruby.name to MediaTypes.Text.RUBY,
    )
  }

  private val mediaType: MediaType by MediaTypeAttr
  private val iconKey: ImageKey? by IconKeyAttr
}
