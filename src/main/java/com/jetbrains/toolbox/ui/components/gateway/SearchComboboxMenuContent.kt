/*
 * Renders the body of a searchable dropdown: a row holding a search icon and a text input, then a
 * scrollable list of items that were already filtered before reaching this class. The input writes
 * into the shared filter state, and that same state is handed to itemsContent along with
 * openState, the full item list and the current value. Focus handling depends on the
 * FocusRequester being attached to the input before the open-state effect runs. The list height is
 * capped at the space between the input and the window bottom, minus the menu inset and vertical
 * padding on both sides. For example, 500dp of space with a 4dp inset and 8dp padding would leave
 * 500 − 8 − 16 = 476dp.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.dropdownMenuInset
import org.jetbrains.crystal.dropdownMenuVerticalPadding
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.MenuStyle

import kotlinx.coroutines.CoroutineScope

// カスタムドロップダウンメニューのコンポーネント実装
// 検索可能なドロップダウンメニューを構築するためのコンポーネント
// - 検索フィールド
// - フィルタリングされたアイテムリスト
// - スクロール対応
class SearchComboboxMenuContent(
    private val menuStyle: MenuStyle,                                          // メニューの外観スタイル
    private val searchLabel: String?,                                          // 検索フィールドのラベル
    private val i18n: I18n,                                                    // 国際化サービス
    private val focusRequester: FocusRequester,                                // 検索フィールドのフォーカス制御
    private val filter: MutableState<TextFieldValue>,                         // 検索テキストの状態管理
    private val openState: MutableState<OpenState>,                           // ドロップダウンの開閉状態
    private val inputBottomToWindowBottomDp: MutableState<Dp>,                // 入力欄からウィンドウ下端までの距離（高さ計算用）
    private val filteredItems: List<SearchComboboxItem>,                      // フィルタリングされたアイテムリスト
    private val onChange: (String) -> Unit,                                   // アイテム選択時のコールバック
    private val coroutineScope: CoroutineScope,                               // コルーチンスコープ
    private val items: List<SearchComboboxItem>,                              // 全アイテムリスト
    private val value: String                                                 // 現在選択されている値
) {
    // コンポーザブル関数の本体
    // 以下のUIを構築:
    // 1. 検索入力フィールド
    // 2. フィルタリングされたアイテムリスト
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // 検索フィールドの表示
        Row(
            modifier = Modifier.fillMaxWidth().padding(1.5.unit, 1.unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 検索アイコンの表示
            Icon(GenericImageKeys.search)
            // アイコンとフィールド間のスペース
            Spacer(Modifier.width(1.unit))

            // 検索入力フィールドの表示
            val label = searchLabel ?: i18n.tr("Type to filter")
            // The field shows filter.value, a TextFieldValue that carries both text and selection,
            // so the cursor position survives recomposition. The change handler is remembered, so
            // one lambda instance is reused and only replaces the whole filter value. The
            // focusRequester modifier binds this field as the focus target. When searchLabel is
            // null, the placeholder falls back to the translated default text.
            Input(
                value = filter.value,
                onValueChange = remember { { newValue: TextFieldValue -> filter.value = newValue } },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                placeholder = label
            )
            // ドロップダウンが開かれた時に検索フィールドにフォーカスを設定
            LaunchedEffect(openState.value) {
                // Because the effect is keyed on openState.value, every change of the open state
                // cancels the previous coroutine and starts a new one. Changes to the filter text
                // do not restart it. focusOnOpen receives both the requester and the state object
                // itself, so it can read the current state rather than a captured snapshot.
                focusOnOpen(focusRequester, openState)
            }
        }
        // アイテムリストの表示（スクロール可能）
        ScrollableDropdownContent(
            maxHeightDp = inputBottomToWindowBottomDp.value -
                    dropdownMenuInset * 2 -
                    dropdownMenuVerticalPadding * 2,
            modifier = Modifier.padding(menuStyle.paddingValues)
        ) {
            // フィルタリングされたアイテムのリストを表示
            itemsContent(
                filteredItems,      // フィルタリングされたアイテム
                i18n,              // 国際化サービス
                onChange,          // 選択時のコールバック
                coroutineScope,    // コルーチンスコープ
                items,             // 全アイテムリスト
                menuStyle,         // メニューのスタイル
                filter,            // 現在の検索テキスト
                openState,         // メニューの開閉状態
                value              // 現在選択されている値
            )
        }
    }
}
