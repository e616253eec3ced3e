/*
 * Holds the built-in landscapes as text descriptions and registers them with the shared landscape
 * collection. Each text block is wrapped in a NativeLandscapeDescription when the object is first
 * initialized. Nothing happens to the blocks until load() is called. load() walks the array in
 * order, turns each description into an info object through createInfo(), and sets trial fields on
 * two ids. It then hands every info to LandscapeInfoCollection.put, so lookups through that
 * collection see these landscapes only after load() has run.
 */
package yo.lib.mp.model.landscape

import util.Debug

/**
 * Singleton object, so the DESCRIPTIONS array is built once, on first access to any of its
 * members, and load() always reads the same description objects.
 */
object NativeLandscapeInfos {
    /**
     * Description texts in registration order. The text is not strict JSON: most keys are
     * unquoted, a few are quoted, and the about values contain raw line breaks. Every block
     * carries name, type, id and a width and height; most also carry horizonLevel and a portrait
     * block with a pivot and an undisclosedSize. Some also carry a landscape block, propertiesUi
     * checkboxes, an actions list, a water block or surpriseMenuUi entries. The water block is the
     * only place with bare numbers rather than quoted strings. The last entry is built by string
     * concatenation with \n escapes, and it has no horizonLevel and no portrait block.
     */
    private val DESCRIPTIONS: Array<NativeLandscapeDescription> = arrayOf(
        NativeLandscapeDescription("""{
    name:"Classic", 
    type:"plugin", 
    id:"com.yowindow.village",
    width:"960", 
    height:"960", 
    horizonLevel:"545",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"420",
			y:"720"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
    landscape: {
        pivot:{
			x:"480",
			y:"720"
		},
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Example Studio
Art: Leo Painter
Programming: Sam Coder"
}"""),         
        NativeLandscapeDescription("""{
    name:"Village", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"650",
    yMinPan:"180",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"450",
			y:"750"
		},
		undisclosedSize: {
			width:"310",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "480",
			y:"750"
        },
        undisclosedSize: {
            width:"520",
            height:"0"
        }
    },
        "propertiesUi": [
            {
                "type": "checkBox",
                "id": "show_nav_graph",
                "label": "Navigation graph",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "show_mood_indicator",
                "label": "Mood indicator",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "show_foreground",
                "label": "Foreground",
                "default": "true",
                "development": "true"
            }
        ]
        ,
        "actions": [
            "#1",
            "#2",
            "#test_grandpa",
            "#test_grandma",
            "#test_dog",
            "#test_cat",
            "#test_horse",
            "#test_cow",
            "#kite",
            "#swings",
            "clew",
            "swim",
            "duck",
            "sunbathe",
            "photo",
            "snowball",
            "dog_play",
            "@sugar",
            "@sausage",
            "bone",
            "tractor",
            "patty_cake",
            "fish",
            "@grandma_cat_play",
            "cat_roof",
            "@cat_fight",
            "mona",
            "grandma",
            "cat",
            "dog",
            "cow",
            "horse",
            "cart",
            "#turns",
            "milk",
            "pig_chase",
            "snowman",
            "skating",
            "ski",
            "cup",
            "book",
            "sleigh",
            "workout",
            "yoga",
            "@pullups",
            "tree",
            "balalayka",
            "guitar",
            "artist",
            "bench",
            "tamburin",
            "bucket",
            "mushroom",
            "thinking",
            "spade",
            "scythe",
            "axe"
        ],

about:"(C) Example Studio
Art: Leo Painter, Maria Brush
Programming: Sam Coder"
}"""     ),         
        NativeLandscapeDescription("""{
    name: "Town", 
    type: "plugin", 
    id: "com.yowindow.town",
    width: "1786", 
    height: "1200", 
    horizonLevel: "388",
    hudConflictLevel : "731",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Nina Canvas, Leo Painter, Eric Sketch, Maria Brush
Programming: Sam Coder",
	portrait:{
		pivot:{
			x:"893",
			y:"748"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
                           ),         
        NativeLandscapeDescription("""{
    name: "Americana", 
    type: "plugin", 
    id: "com.yowindow.americana",
    width: "1800", 
    height: "1200", 
    horizonLevel: "315",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Art: Tara Pencil, Owen K. Draw
Programming: Sam Coder",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
                           ),         
        NativeLandscapeDescription("""{
    name: "Station", 
    type: "plugin", 
    id: "com.yowindow.station",
    width: "1800", 
    height: "1200", 
    horizonLevel: "370",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Tara Pencil, Owen K. Draw
Programming: Sam Coder",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
                           ),         
        NativeLandscapeDescription("""{
                name: "Valley", 
                type: "plugin", 
                id: "com.yowindow.valley",
   width: "1280", 
   height: "960", 
   horizonLevel: "310",
   "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: Leo Painter, Oscar Palette
Programming: Sam Coder",
	portrait:{
		pivot:{
			x:"570",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
                                   ),         
        NativeLandscapeDescription("""{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "1280", 
    height: "960", 
    horizonLevel: "275",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Oscar Palette, Leo Painter
Programming: Sam Coder",
	portrait:{
		pivot:{
			x:"640",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
                                   ),         
        NativeLandscapeDescription("""{
        name: "Airport", 
        type: "plugin", 
        id: "com.yowindow.airport",
        width: "1600", 
        height: "960", 
        horizonLevel: "566",
        "overlayCopyrightBar": "true",
        about: "(C) Example Studio
Art: Nina Canvas, Leo Painter
Programming: Sam Coder",
	portrait:{
		pivot:{
			x:"800",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
                                   ),         
        NativeLandscapeDescription("""{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "1280", 
   height: "1400", 
   horizonLevel: "795",
   "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: Nina Canvas, Leo Painter
Programming: Sam Coder",
	portrait:{
		pivot:{
			x:"680",
			y:"960"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
                                   ),         
        NativeLandscapeDescription("""
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    "overlayCopyrightBar": "true",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}"""
                                   ),         
        NativeLandscapeDescription(
            "{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n" +
            "        width: \"1280\", height: \"1280\",\n" +
            "       \"overlayCopyrightBar\": \"true\",\n" +
            "   about: \"(C) Example Studio\n" +
            "Art: Leo Painter\n" +
            "Programming: Sam Coder\"\n" +
            "}"
        )
    )

    /**
     * Compile-time constant, inlined at each use site, so changing it takes effect only after the
     * code that reads it is recompiled.
     */
    const val IS_VILLAGE_ALPHA = true
    /**
     * Relative path kept as a const; it is not read anywhere in this object, and load() does not
     * use it.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"
    
    /**
     * Registers one info per description. Calling it again builds fresh info objects from the same
     * texts and puts them again. What a repeated put does with an id that is already stored
     * depends on LandscapeInfoCollection.
     */
    fun load() {
        // Array order is the order in which infos reach LandscapeInfoCollection.put, with Classic
        // first and Sky last.
        for (description in DESCRIPTIONS) {
            // A new info is created for every pass, so the trial changes below touch only this
            // instance and never the description text.
            val info = description.createInfo()
            // Exact, case-sensitive match on the id that createInfo read from the text. For
            // com.yowindow.station the trial counter becomes 7 and rewardedTrial becomes false,
            // which replaces whatever createInfo set for those two fields.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.rewardedTrial = false
            }
            // Same override for com.yowindow.ocean; an info can match at most one of these two
            // branches because they test different ids.
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.rewardedTrial = false
            }
            // The village2 branch sits apart from the trial overrides, so com.yowindow.village2
            // keeps the trialDaysCounter and rewardedTrial values that createInfo gave it.
            if (info.id == "com.yowindow.village2") {
                // Only references the Debug object; no trial settings are applied here
                Debug
            }
            // put runs after the overrides, so the stored info already has the station and ocean
            // trial values. It runs for every description, including those with no overrides.
            LandscapeInfoCollection.put(info)
        }
    }
}
