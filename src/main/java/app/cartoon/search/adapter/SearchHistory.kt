package app.cartoon.search.adapter

// 搜索历史记录集合
class SearchHistory(val history: List<String>)
