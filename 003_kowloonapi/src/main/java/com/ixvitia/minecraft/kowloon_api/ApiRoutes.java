/*
 * Lists the fixed set of fourteen routes the API offers, each naming the tool that answers it and
 * the plugin that provides that tool. All of them sit under /tilesets, and all but the first take
 * the tileset from the path. ApiHandler matches requests against them in this order, and the
 * OpenAPI document is built from the same list.
 */
package com.ixvitia.minecraft.kowloon_api;

import java.util.List;

/// The routes of KowloonAPI.
final class ApiRoutes {

    /// The plugin whose tools answer the routes.
    private static final String MAKER = "KowloonMaker";

    /// The path of one tileset.
    private static final String TILESET = "/tilesets/{tileset}";

    /**
     * No instances are made; only the static list is used.
     */
    private ApiRoutes() {}

    /// Every route, in the order they are matched.
    ///
    /// @return The routes.
    static List<ApiRoute> all() {
        // No two routes here share both a path and a method. GET and PATCH on
        // /templates/{template} and on /weights differ by method, and /picture and /model have one
        // more part than /templates/{template}. Both weights routes call maker_weights; the PATCH
        // one differs only by its set and all body fields. The events route calls maker_status
        // once before its stream opens. The picture route's fields become headers such as
        // X-Kowloon-Width and X-Kowloon-Tile-Size.
        return List.of(
                ApiRoute.of(
                        "GET", "/tilesets", "maker_worlds_list", MAKER,
                        "The tilesets with maker worlds: each one's name, its tile size"
                                + " and whether its maker world is loaded."
                ),
                ApiRoute.of(
                        "POST", TILESET + "/open", "maker_open", MAKER,
                        "Makes sure a tileset's maker world is loaded, as /km open does."
                ).withBody("size"),
                ApiRoute.of(
                        "POST", TILESET + "/save", "maker_save", MAKER,
                        "Saves a tileset as a kit, as /km save does," +
                                " and gives the save's warnings."
                ),
                ApiRoute.of(
                        "GET", TILESET + "/status", "maker_status", MAKER,
                        "Whether something is still being built in a tileset's maker world," +
                                " and what the last change came to."
                ),
                ApiRoute.of(
                        "GET", TILESET + "/templates", "maker_templates", MAKER,
                        "A tileset's templates, with their settings," +
                                " their weights by biome and where they stand."
                ),
                ApiRoute.of(
                        "GET", TILESET + "/templates/{template}", "maker_templates", MAKER,
                        "One template, by its name; by where it stands as well," +
                                " with 'at', where two share a name." +
                                " With 'turns', its turns too, and with 'rotations'" +
                                " the turns that many would allow it."
                ).withQuery("at", "turns", "rotations"),
                ApiRoute.of(
                        "PATCH", TILESET + "/templates/{template}", "maker_set", MAKER,
                        "Changes a template's settings, as /km set does:" +
                                " only the fields sent change."
                ).withQuery("at").withBody("name", "weight", "rotations", "spawn", "fillKit", "height", "distance", "biome", "defaultWeight", "script"),
                ApiRoute.of("GET",
                        TILESET + "/templates/{template}/picture", "maker_template_render", MAKER,
                        "A picture of one template, as a PNG: from above," +
                                " or with 'view', from a corner or in a slice" +
                                " through its middle."
                        + " What the picture's size and scale are is in its headers."
                ).withQuery("at", "view").asPicture("width", "height", "pixelsPerBlock", "tileSize", "view"),
                ApiRoute.of(
                        "GET", TILESET + "/templates/{template}/model", "maker_template_model", MAKER,
                        "One template's blocks in a form to draw from, to read only:" +
                                " the map colors in it, and for each layer" +
                                " from the bottom up which of them every block is."
                ).withQuery("at"),
                ApiRoute.of(
                        "GET", TILESET + "/weights", "maker_weights", MAKER,
                        "A tileset's weights as a table: a row for each template," +
                                " with its default weight and its weights by biome."
                ),
                ApiRoute.of(
                        "PATCH", TILESET + "/weights", "maker_weights", MAKER,
                        "Changes many weights at once: all of them or none," +
                                " leaving alone what a row doesn't name."
                ).withBody("set", "all"),
                ApiRoute.of(
                        "GET", TILESET + "/biomes", "maker_biomes", MAKER,
                        "A tileset's biomes, to read only."
                ),
                ApiRoute.of(
                        "GET", TILESET + "/sealevel", "maker_sealevel", MAKER,
                        "A tileset's sea level and the layers a world of it has," +
                                " to read only: the lowest and highest," +
                                " counted from sea level's, and the Y each starts at."
                ),
                ApiRoute.of(
                        "GET", TILESET + "/events", "maker_status", MAKER,
                        "A tileset's changes as they happen, as server-sent events on an answer" +
                                " that stays open: what kind each was and which template," +
                                " never the changed values."
                ).asEvents()
        );
    }
}
