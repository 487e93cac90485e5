// Stands in for a text toolbar's menu-item callback: present means the item is offered.
package c2

interface a_2
