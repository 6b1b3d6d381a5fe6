/*
 * Marker type that groups the drawing tools under Tool.
 */
package com.veltevio.animator.editors.drawingEditor.tools

interface Drawer : Tool
