/*
 * Pairs a template with its tile settings, rebuilding the template on construction from
 * volume().copy() with the settings attached, and rejecting a null half.
 */
package com.ixvitia.minecraft.kowloon_core.model;

/**
 * A template together with its settings, as the workbench uses them.
 *
 * @param template The tile's blocks, with the settings attached.
 */
public record WorkbenchTemplate(Template template, TileSettings settings) {

    /**
     * Rebuilds the template from a copy of its volume with the settings
     * attached, so the template always carries them.
     *
     * @throws IllegalArgumentException Either half missing.
     */
    public WorkbenchTemplate {
        if (template == null || settings == null)
            throw new IllegalArgumentException("A workbench template has blocks and settings");

        template = new Template(template.volume().copy()).with(settings);

    }

    /**
     * The tile's cell size.
     */
    public int cellSize() {
        return template.cellSize();
    }

}
