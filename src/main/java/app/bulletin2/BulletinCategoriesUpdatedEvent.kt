/*
 * Event carrying a bulletin type and its updated category list.
 */
package app.bulletin2

data class BulletinCategoriesUpdatedEvent(val bulletinType:BulletinType,val updatedCategories:List<BulletinCategory>)
