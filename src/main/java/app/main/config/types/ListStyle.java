package app.main.config.types;

/** How article rows show their text: title only, title and snippet, or snippet unless a magazine card has a picture. */
public enum ListStyle {
    ClassicSimple, ClassicRich, Magazine
}
