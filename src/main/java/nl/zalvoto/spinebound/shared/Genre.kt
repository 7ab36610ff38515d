package nl.zalvoto.spinebound.shared

/**
 * The top-level genres a work can be filed under.
 *
 * [label] is the display name.
 */
enum class Genre(val label: String) {
    /**
     * Reordering these entries changes their ordinals and the order of entries, while labels are
     * only display text.
     */
    FANTASY("Fantasy"),
    SCIENCE_FICTION("Science fiction"),
    HORROR("Horror"),
    MYSTERY_CRIME("Mystery & crime"),
    THRILLER_SUSPENSE("Thriller & suspense"),
    ROMANCE("Romance"),
    LITERARY("Literary & general fiction"),
    HISTORICAL("Historical fiction"),
    HUMOUR("Humour"),
    YOUNG_ADULT("Young adult"),
    CHILDRENS("Children's"),
    GRAPHIC("Graphic novels & comics"),
    POETRY("Poetry"),
    NON_FICTION("Non-fiction"),
}
