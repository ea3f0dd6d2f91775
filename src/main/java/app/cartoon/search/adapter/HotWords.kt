package app.cartoon.search.adapter

// 热门搜索词
class HotWords(val words: List<String>)
