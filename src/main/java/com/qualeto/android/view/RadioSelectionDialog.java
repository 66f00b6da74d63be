/*
 * Shows a single-choice AlertDialog with the given labels and checks the item at
 * converter.toIndex(selected). A tap dismisses it and passes converter.fromIndex of the tapped
 * position to onSelected. The labels must be in the order the converter uses for indexes.
 */
package com.qualeto.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * 单选对话框，选中后关闭并调用onSelected
 */
public abstract class RadioSelectionDialog<T> {

    private final Context context;

    private final String title;

    private final List<String> labels;

    private final T selected;

    private final Converter<T> converter;

    public RadioSelectionDialog(Context context, String title, List<String> labels, T selected, Converter<T> converter) {
        this.context = context;
        this.title = title;
        this.labels = labels;
        this.selected = selected;
        this.converter = converter;
    }

    protected abstract void onSelected(T selectedValue);

    public void show() {
        new AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(labels.toArray(new String[labels.size()]), converter.toIndex(selected), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onSelected(converter.fromIndex(which));
                    }
                }).show();
    }

    /**
     * Maps values to list positions and back. The two methods must be inverses, or the dialog
     * reports a value other than the one whose label was tapped.
     */
    public interface Converter<T> {
        int toIndex(T value);

        T fromIndex(int index);
    }

    /**
     * 按枚举的声明顺序对应选项
     */
    public static class EnumConverter<E extends Enum<E>> implements Converter<E> {

        private final Class<E> enumClass;

        public EnumConverter(Class<E> enumClass) {
            this.enumClass = enumClass;
        }

        @Override
        public int toIndex(E value) {
            // The index is the declaration position, so with enum A, B, C the value B is item 1; a
            // null selection throws here.
            return value.ordinal();
        }

        @Override
        public E fromIndex(int index) {
            // Position 2 maps back to the third constant; labels beyond the number of constants
            // would index past the array and throw.
            return enumClass.getEnumConstants()[index];
        }
    }
}
