package com.quarobex.android;

import android.content.res.Resources;

/**
 * Resources whose texts come from the loaded data where it has them, else from the wrapped
 * resources. The data set is looked up at each call, so a wrapper made before the SDK is
 * initialized, or kept across updates, serves the current strings.
 */
public final class QuarobexResourcesWrapper extends Resources {
    public Resources base;

    /**
     * Shares the wrapped resources' implementation and class loader, so drawables and their classes
     * load as the wrapped resources load them.
     */
    public QuarobexResourcesWrapper(Resources base) {
        super(base.getClassLoader());
        setImpl(base.getImpl());
        this.base = base;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        CharSequence text = data == null ? null : data.getText(base, id);
        return text != null ? text : base.getText(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        String text = data == null ? null : data.getString(base, id);
        return text != null ? text : base.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        String text = data == null ? null : data.getFormattedString(base, id, formatArgs);
        return text != null ? text : base.getString(id, formatArgs);
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        CharSequence text = data == null ? null : data.getQuantityText(base, id, quantity);
        return text != null ? text : base.getQuantityText(id, quantity);
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        String text = data == null ? null : data.getQuantityString(base, id, quantity);
        return text != null ? text : base.getQuantityString(id, quantity);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        String text = data == null ? null : data.getFormattedQuantityString(base, id, quantity, formatArgs);
        return text != null ? text : base.getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        CharSequence[] texts = data == null ? null : data.getTextArray(base, id);
        return texts != null ? texts : base.getTextArray(id);
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        QuarobexResources data = Quarobex.dataSet();
        CharSequence[] texts = data == null ? null : data.getTextArray(base, id);
        if (texts == null) {
            return base.getStringArray(id);
        }
        String[] strings = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            strings[i] = texts[i].toString();
        }
        return strings;
    }
}
