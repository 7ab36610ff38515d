package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import kotlin.jvm.functions.Function4
import kotlinx.coroutines.CoroutineScope
import nl.zalvoto.spinebound.shared.BookCollection
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.isPublisherLine

/**
 * Item content for a collection's book list: the book row, move up/down controls
 * (left out for publisher lines) and an action that takes the book out of the collection.
 */
class CollectionItemContent(private val items: List<BrowseItem>, private val collection: BookCollection, private val coroutineScope: CoroutineScope, private val library: Library, private val collectionId: String, private val me: Member, private val noSelection: Selection, private val onOpenBook: (BrowseItem) -> Unit, private val books: List<BrowseItem>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * Runs once per visible index; the parameter order matches the lazy list's item content
   * contract.
   */
  override operator fun invoke(`$this$items`: LazyItemScope, it: Int, `$composer`: Composer, `$changed`: Int) {
    var `$changed` = `$changed`
    sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // When the caller gave no state for the scope, compare it with the stored value: 4 marks it
    // changed, 2 marks it unchanged.
    if ((`$changed` and 6) == 0) {
      `$changed` = `$changed` or if (`$composer`.changed(`$this$items`)) 4 else 2
    }
    // Same check for the index: 32 marks it changed, 16 unchanged.
    if ((`$changed` and 48) == 0) {
      `$changed` = `$changed` or if (`$composer`.changed(it)) 32 else 16
    }
    // The body is skipped only when both the scope and the index are known unchanged (146 under
    // mask 147), unless bit 1 forces it to run.
    if (`$composer`.shouldExecute((`$changed` and 147) != 146, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws IndexOutOfBoundsException if the index is past the end of items.
      val item = items[it]
      `$composer`.startReplaceGroup(1827812011)
      // The work id keys the remembered move and remove lambdas below.
      val id = item.item.work.id

      // Row(verticalAlignment = CenterVertically)
      val rowAlignment = Alignment.CenterVertically
      sourceInformationMarkerStart(`$composer`, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
      val rowModifier: Modifier = Modifier
      val rowPolicy = rowMeasurePolicy(Arrangement.Start, rowAlignment, `$composer`, 48)
      sourceInformationMarkerStart(`$composer`, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
      val rowKeyHash = `$composer`.compositeKeyHashCode.hashCode()
      val rowLocals = `$composer`.currentCompositionLocalMap
      val rowMaterialized = `$composer`.materialize(rowModifier)
      val rowConstructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
      // Nodes can be emitted only into a tree whose applier matches.
      if (`$composer`.applier !is Applier<*>) {
        invalidApplier()
      }
      `$composer`.startReusableNode()
      // A first composition creates the row node; a recomposition reuses the existing one.
      if (`$composer`.inserting) {
        `$composer`.createNode(rowConstructor)
      } else {
        `$composer`.useNode()
      }
      val rowUpdater = Updater<ComposeUiNode>(`$composer`)
      rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
      rowUpdater.set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
      val rowSetKeyHash = ComposeUiNode.SetCompositeKeyHash
      // The key hash is written to the node only when it is first inserted or differs from the
      // stored one, so unchanged rows skip the write.
      if (`$composer`.inserting || `$composer`.rememberedValue() != rowKeyHash) {
        `$composer`.updateRememberedValue(rowKeyHash)
        `$composer`.apply(rowKeyHash, rowSetKeyHash)
      }
      rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(`$composer`, 1456264949, "C101@5233L9:Row.kt#2w3rfo")

      // Box(Modifier.weight(1f)) holding the book row
      val boxModifier = with(RowScopeInstance) { Modifier.weight(1.0f) }
      sourceInformationMarkerStart(`$composer`, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
      val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
      sourceInformationMarkerStart(`$composer`, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
      val boxKeyHash = `$composer`.compositeKeyHashCode.hashCode()
      val boxLocals = `$composer`.currentCompositionLocalMap
      val boxMaterialized = `$composer`.materialize(boxModifier)
      val boxConstructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
      if (`$composer`.applier !is Applier<*>) {
        invalidApplier()
      }
      `$composer`.startReusableNode()
      if (`$composer`.inserting) {
        `$composer`.createNode(boxConstructor)
      } else {
        `$composer`.useNode()
      }
      val boxUpdater = Updater<ComposeUiNode>(`$composer`)
      boxUpdater.set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
      boxUpdater.set(boxLocals, ComposeUiNode.SetResolvedCompositionLocals)
      val boxSetKeyHash = ComposeUiNode.SetCompositeKeyHash
      if (`$composer`.inserting || `$composer`.rememberedValue() != boxKeyHash) {
        `$composer`.updateRememberedValue(boxKeyHash)
        `$composer`.apply(boxKeyHash, boxSetKeyHash)
      }
      boxUpdater.set(boxMaterialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(`$composer`, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
      // Both booleans are false for this screen.
      BookRow(item, me.id, noSelection, onOpenBook, false, false, `$composer`, 0, 48)
      // The end markers close the box content, the node, then the reusable node, layout and box
      // markers, in the reverse order they were opened.
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)

      // Publisher lines get no move controls. The empty group in the else branch uses a different
      // key, so switching between the two branches replaces the group instead of reusing the wrong
      // slots.
      if (!isPublisherLine(collection)) {
        `$composer`.startReplaceGroup(459407409)

        // Column with the move up / move down controls
        sourceInformationMarkerStart(`$composer`, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
        val columnModifier: Modifier = Modifier
        val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, `$composer`, 0)
        sourceInformationMarkerStart(`$composer`, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
        val columnKeyHash = `$composer`.compositeKeyHashCode.hashCode()
        val columnLocals = `$composer`.currentCompositionLocalMap
        val columnMaterialized = `$composer`.materialize(columnModifier)
        val columnConstructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(`$composer`, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
        if (`$composer`.applier !is Applier<*>) {
          invalidApplier()
        }
        `$composer`.startReusableNode()
        if (`$composer`.inserting) {
          `$composer`.createNode(columnConstructor)
        } else {
          `$composer`.useNode()
        }
        val columnUpdater = Updater<ComposeUiNode>(`$composer`)
        columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
        columnUpdater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val columnSetKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (`$composer`.inserting || `$composer`.rememberedValue() != columnKeyHash) {
          `$composer`.updateRememberedValue(columnKeyHash)
          `$composer`.apply(columnKeyHash, columnSetKeyHash)
        }
        columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(`$composer`, 2093002350, "C89@4557L9:Column.kt#2w3rfo")

        // The lambda is rebuilt only when the scope, library, collection id or book id changes;
        // otherwise the stored instance is passed again.
        val moveUpChanged = `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(library) or `$composer`.changed(collectionId) or `$composer`.changed(id)
        var moveUp = `$composer`.rememberedValue()
        if (moveUpChanged || moveUp === Composer.Empty) {
          moveUp = { MoveBookUp(coroutineScope, library, collectionId, id) }
          `$composer`.updateRememberedValue(moveUp)
        }
        @Suppress("UNCHECKED_CAST")
        IconAction("Move " + item.item.work.title + " up", listOf("M6 15l6-6 6 6"), books.first() != item, moveUp as () -> Unit, `$composer`, 48, 0)

        val moveDownChanged = `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(library) or `$composer`.changed(collectionId) or `$composer`.changed(id)
        var moveDown = `$composer`.rememberedValue()
        if (moveDownChanged || moveDown === Composer.Empty) {
          moveDown = { MoveBookDown(coroutineScope, library, collectionId, id) }
          `$composer`.updateRememberedValue(moveDown)
        }
        @Suppress("UNCHECKED_CAST")
        IconAction("Move " + item.item.work.title + " down", listOf("M6 9l6 6 6-6"), books.last() != item, moveDown as () -> Unit, `$composer`, 48, 0)

        sourceInformationMarkerEnd(`$composer`)
        `$composer`.endNode()
        sourceInformationMarkerEnd(`$composer`)
        sourceInformationMarkerEnd(`$composer`)
        sourceInformationMarkerEnd(`$composer`)
        `$composer`.endReplaceGroup()
      } else {
        `$composer`.startReplaceGroup(1333373106)
        `$composer`.endReplaceGroup()
      }

      // Same rebuild rule as the move lambdas: the stored instance is reused until one of the four
      // inputs changes.
      val removeChanged = `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(library) or `$composer`.changed(collectionId) or `$composer`.changed(id)
      var remove = `$composer`.rememberedValue()
      if (removeChanged || remove === Composer.Empty) {
        remove = { RemoveBookFromCollection(coroutineScope, library, collectionId, id) }
        `$composer`.updateRememberedValue(remove)
      }
      // The enabled flag is left to its default (mask 4)
      @Suppress("UNCHECKED_CAST")
      IconAction("Take " + item.item.work.title + " out of " + collection.name, listOf("M6 6l12 12M18 6L6 18"), false, remove as () -> Unit, `$composer`, 48, 4)

      // These close the row content, the row node, and its reusable node, layout and row markers.
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      // Closes the replace group opened right after reading the item.
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Nothing changed, so the previous output for this index is kept.
      `$composer`.skipToGroupEnd()
    }
  }
}
