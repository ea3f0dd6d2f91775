/*
 * Carries no data. Only its type selects RecommendTitleAdapter's title row.
 */
package app.cartoon.search.adapter

class RecommendTitleItem()
