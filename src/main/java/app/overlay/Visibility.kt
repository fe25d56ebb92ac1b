package app.overlay

enum class Visibility {
    SHOW,
    HIDE
}
