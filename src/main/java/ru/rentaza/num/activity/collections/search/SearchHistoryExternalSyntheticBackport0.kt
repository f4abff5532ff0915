package ru.rentaza.num.activity.collections.search
