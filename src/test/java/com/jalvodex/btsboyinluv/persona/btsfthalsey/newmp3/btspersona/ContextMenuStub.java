package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.view.ContextMenu;
import android.view.Menu;

import java.lang.reflect.Proxy;

/**
 * A row's long-press menu as the adapter hands it to the screen: a plain menu with a header.
 */
class ContextMenuStub
{
    static ContextMenu of(final Menu menu)
    {
        return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
        {
            if (method.getName().startsWith("setHeader") || method.getName().equals("clearHeader"))
            {
                return proxy;
            }
            return method.invoke(menu, args);
        });
    }
}
