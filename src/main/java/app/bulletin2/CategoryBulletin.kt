package app.bulletin2

/**
 * Category can be reassigned after construction.
 */
open class CategoryBulletin(bulletinType: BulletinType, category: BulletinCategory) : BulletinScreenBase(bulletinType) {
    var category: BulletinCategory = category
}
