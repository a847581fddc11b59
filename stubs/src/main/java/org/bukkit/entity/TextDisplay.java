// Stand-in for org.bukkit.entity.TextDisplay (Paper 1.20/1.21 API, legacy-text members).
package org.bukkit.entity;

public interface TextDisplay extends Display {

    String getText();

    void setText(String text);
}
